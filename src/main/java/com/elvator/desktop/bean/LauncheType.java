package com.elvator.desktop.bean;

/**
 * 应用类型
 */
public enum LauncheType {
	/**
	 * 应用
	 */
	App,
	/**
	 * 文件夹
	 */
	Folder,
	/**
	 * 快捷方式
	 */
	ShorCut,
	/**
	 * 文件快捷方式
	 */
	FileShortcut,
}
