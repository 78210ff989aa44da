package com.garralin.apitest.beans;

import com.garralin.apitest.utils.Utils;

/**
 * @ClassName ActionBean
 * @Description 执行步骤bean
 */
public class ActionBean {
	private String actiontype;//步骤执行动作 比如:执行接口测试/休眠/change data等
	private String conditiontype;//判定执行成功的类型 包括json match/保存变量,自定义
	private String conditioncontent;//对应判定表达式
	private String dbconnname;//数据库连接名称
	private String expectresult;//期望结果
	private String varname;//变量名称
	private String attribute;//其他参数，比如保存动态变量 get：post:
	
	/**
	 * Values are stored as given. Variable and function substitution is deferred to the two
	 * getters.
	 */
	public ActionBean(String actionType,String conditionType,String conditionContent,String dbconnName,String expectResult
			,String varName,String attribute) {
		actiontype = actionType;
		conditiontype = conditionType;
		conditioncontent = conditionContent;
		dbconnname  = dbconnName;
		expectresult = expectResult;
		varname = varName;
		this.attribute = attribute;
	}
	
	/**
	 * @return actiontype
	 */
	public String getActionType() {
		return actiontype;
	}
	/**
	 * @param actionType
	 *            要设置的 actionType
	 */
	
	public void setActionType(String actionType) {
		actiontype = actionType;
	}
	/**
	 * @return conditiontype
	 */
	public String getConditionType() {
		return conditiontype;
	}
	/**
	 * @param conditionType
	 *            要设置的 conditionType
	 */
	public void setConditionType(String conditionType) {
		conditiontype = conditionType;
	}
	/**
	 * @return conditioncontent
	 */
	public String getConditionContent() {
		// The field keeps the raw expression, so each call substitutes the current variables and
		// calls the functions again.
		return Utils.replaceEnvDataAndFunction(conditioncontent);
	}
	/**
	 * @param conditionContent
	 *            要设置的 conditionContent
	 */
	public void setConditionContent(String conditionContent) {
		conditioncontent = conditionContent;
	}
	/**
	 * @return dbconnname
	 */
	public String getDbconnName() {
		return dbconnname;
	}
	/**
	 * @param dbconnName
	 *            要设置的 dbconnName
	 */
	public void setDbconnName(String dbconnName) {
		dbconnname = dbconnName;
	}
	
	/**
	 * @return attribute
	 */
	public String getAttribute() {
		return attribute;
	}
	
	/**
	 * @param attribute
	 *            要设置的 attribute
	 */
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	/**
	 * @return expectresult
	 */
	public String getExpectResult() {
		// Substituted on each call, the same way as the condition content.
		return Utils.replaceEnvDataAndFunction(expectresult);
	}
	/**
	 * @param expectResult
	 *            要设置的 expectResult
	 */
	public void setExpectResult(String expectResult) {
		expectresult = expectResult;
	}
	/**
	 * @return varname
	 */
	public String getVarName() {
		return varname;
	}
	/**
	 * @param varName
	 *            要设置的 varName
	 */
	public void setVarName(String varName) {
		varname = varName;
	}


}
