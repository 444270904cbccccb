/*
 * Names the three files a CpcPrereadInfo request can point at.
 */
package com.lannovio.etc.sdk.core.entity;

public enum CpcPrereadFile {
	EF01,
	EF02,
	EF03,
}
