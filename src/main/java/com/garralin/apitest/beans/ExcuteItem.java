/*
 * Plain data holder for one executable entry read from a collection file. It keeps the folder path
 * and description the entry sits under, its own name and description, the request to send and the
 * action steps to run on the response. It has only field accessors, and each setter stores the
 * reference it is given, so a list that is set is the same list later returned.
 */
package com.garralin.apitest.beans;

import java.util.List;

/**
 * @ClassName ExcuteItem
 * @Description 执行项bean:集合文件中的一个请求及其所在文件夹
 */
public class ExcuteItem {
	private String folderName;//所在文件夹路径,如 A/B/
	private String folderDes;//所在文件夹描述
	private String itemName;//执行项名称
	private String itemDes;//执行项描述
	private RequestBean request;//请求
	private List<ActionBean> actionList;//执行步骤
	
	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public String getFolderDes() {
		return folderDes;
	}
	public void setFolderDes(String folderDes) {
		this.folderDes = folderDes;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemDes() {
		return itemDes;
	}
	public void setItemDes(String itemDes) {
		this.itemDes = itemDes;
	}
	public RequestBean getRequest() {
		return request;
	}
	public void setRequest(RequestBean request) {
		this.request = request;
	}
	public List<ActionBean> getActionList() {
		return actionList;
	}
	public void setActionList(List<ActionBean> actionList) {
		this.actionList = actionList;
	}
}
