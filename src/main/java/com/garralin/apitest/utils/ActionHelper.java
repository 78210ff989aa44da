/*
 * Runs the post-request actions of an API test against one response. Each ActionBean's action type
 * picks verify, save, wait or custom, and its condition type then picks the concrete check or
 * extraction. Verify methods read the body, status code, Content-Length header or downloaded file
 * from the ResponseBean and report each outcome through the GWAssert passed in. Save methods pull
 * a value out by JSONPath, XPath, regex or header name and store it with EnvData.setEnvData under
 * the action's variable name. Wait either sleeps or writes a base64 screenshot from the JSON body
 * into user.dir/temp, while custom writes a base64 image or the raw body to disk.
 */
package com.garralin.apitest.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.garralin.apitest.beans.ActionBean;
import com.garralin.apitest.beans.ResponseBean;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 断言信息类，根据解析到的Actions信息，执行相应的操作
 *
 */
public class ActionHelper {

    /**
     * 区分操作，执行不同操作
     * @param listAction
     * @param response
     */
    public static void action( List<ActionBean> listAction, ResponseBean response, GWAssert gwAssert ) {

        // A null list runs nothing. Actions run one at a time in list order, and the action type
        // is lower-cased, so "Verify" and "VERIFY" both match. Any type other than the four cases
        // falls through the switch with no assertion and no log.
        ActionBean actionBean = null;
        if ( listAction != null ){
            for ( int i=0;i<listAction.size();i++){
                actionBean = listAction.get(i);
                //根据actiontype调用不同操作
                switch (actionBean.getActionType().toLowerCase()){
                    case "verify":
                        //断言
                        verify(actionBean, response, gwAssert);
                        break;
                    case "save":
                        //变量保存
                        save(actionBean, response, gwAssert);
                        break;
                    case "wait":
                        //等待
                        wait(actionBean, response);
                        break;
                    case "custom":
                        //自定义操作
                        custom(actionBean, response, gwAssert);
                        break;
                }
            }
        }
    }

    /**
     * 断言
     * @param actionBean
     * @param response
     * @param gwAssert
     */
    private static void verify(ActionBean actionBean, ResponseBean response, GWAssert gwAssert) {
        // The condition type, matched case-insensitively, chooses the part of the response to
        // check. jsonpath, xpath, contain, regular, equals, stringfile and db read the body text.
        // responsecode reads the status code, responsesize reads the Content-Length header, and
        // file, image, image_px and filelength read the downloaded file.
        String coditionType =actionBean.getConditionType();
        switch (coditionType.toLowerCase()){

            case "jsonpath":
                //验证jsonpath
                verifyJsonPath( actionBean, response.getResponseContent(), gwAssert);
                break;
            case "xpath":
                //验证xpath
                verifyXpath( actionBean, response.getResponseContent(), gwAssert );
                break;
            case "contain":
                //验证包含字符串
                verifyContain( actionBean, response.getResponseContent(), gwAssert );
                break;
            case "regular":
                //正则表达式匹配
                verifyRegular( actionBean, response.getResponseContent(), gwAssert );
                break;
            case "responsecode":
                //比较响应码
                verifyResponseCode( actionBean, response.getStatusCode(), gwAssert );
                break;
            case "responsesize":
                //获取content-length
                verifyResponseSize( actionBean, response.getHeader("Content-Length"), gwAssert );
                break;
            case "equals":
                //验证响应内容全等于期望内容
                verifyEquals( actionBean, response.getResponseContent(), gwAssert );
                break;
            case "stringfile":
                //和文本文件作比较
                verifyStringFiles( actionBean, response.getResponseContent(), gwAssert );
                break;
            case "file":
                //验证文件
                verifyFiles( actionBean, response.getResponseFile(), gwAssert );
                break;
            case "image":
                //图片比较
                verifyImg( actionBean, response.getResponseFile(), gwAssert );
                break;
            case "image_px":
                //图片比较
                verifyImg_px( actionBean, response.getResponseFile(), gwAssert );
                break;
            case "filelength":
                //验证响应文件长度
                verifyFileLength( actionBean, response.getResponseFile(), gwAssert );
                break;
            default:
                //数据库
                if ( actionBean.getConditionType().toLowerCase().equalsIgnoreCase("db")){
                    verifyDB( actionBean, response.getResponseContent(), gwAssert );
                }
        }
    }

    /**
     * 验证响应码
     * @param actionBean
     * @param responseCode
     * @param gwAssert
     */
    private static void verifyResponseCode(ActionBean actionBean, int responseCode, GWAssert gwAssert) {
        String expectCode = actionBean.getExpectResult();
        // The int code is turned into text and compared exactly, so 200 passes for an expected
        // "200" but fails for " 200" or "200.0".
        if ( (responseCode+"").equals(expectCode) ){
            gwAssert.assertTrue(true,"验证请求响应码为:"+ responseCode);
        } else {
            gwAssert.assertTrue(false,"验证请求响应码失败,期望值:"+expectCode+",实际值:"+responseCode);
        }
    }

    /**
     * 验证响应包长度
     * @param actionBean
     * @param contentLength
     * @param gwAssert
     */
    private static void verifyResponseSize(ActionBean actionBean, String contentLength, GWAssert gwAssert) {
        String expectLength = actionBean.getExpectResult();
        // Both sides are compared as exact strings, so an expected "1024" passes only when the
        // header text is exactly "1024". If the header value is null, equals returns false and a
        // failure is reported.
        if ( expectLength.equals(contentLength)){
            gwAssert.assertTrue(true,"验证请求返回content-length为:"+ expectLength);
        } else {
            gwAssert.assertTrue(false,"验证请求返回content-length,期望值:"+expectLength+",实际值:"+ contentLength);
        }
    }

    /**
     * 验证数据库
     * @param actionBean
     * @param responseContent
     * @param gwAssert
     */
    private static void verifyDB(ActionBean actionBean, String responseContent, GWAssert gwAssert){
        // The connection string is looked up by name in the file at DefineUtil.getDBinfoPath(). A
        // null result means there is no such entry, and the check fails before any SQL runs.
        String connName = actionBean.getDbconnName();
        String connStr = Utils.getDBconnByName(DefineUtil.getDBinfoPath(),connName);
        if ( connStr == null){
            //未找到对应名称的数据库连接
            gwAssert.assertTrue(false,"未找到名称为:"+connName+"的数据库连接");
            return;
        }
        String sql = actionBean.getConditionContent();
        String expect = actionBean.getExpectResult();
        //初始化数据库连接
        try {
            // initDB returns null when the credentials cannot be split. The next dbHelper call
            // then throws inside this try, and the catch below reports it.
            DBHelper dbHelper = initDB( connStr );
            // An expected result of exactly "exec" (case-sensitive) runs the SQL as a statement
            // and only logs it. No assertion is made, so "EXEC" would take the query path instead.
            if (expect.equals("exec")){
                //执行sql语句
                dbHelper.executeNonQuery(sql);
                Log.done("执行SQL【"+sql+"】");
                return;
            }
            // A null or empty query result is reported as a query failure rather than as a
            // mismatch against the expected value.
            String value = dbHelper.executeQueryString(sql,1);
            if ( value !=null && !value.equals("")){
                gwAssert.assertEquals( value,expect,"接口验证：根据SQL【"+sql+"】在数据库中查询出结果为：【"+value+"】，目标值为【"+expect+"】"
                        );
            } else {
                gwAssert.assertTrue(false,"接口验证：根据SQL【"+sql+"】在数据库中查询失败.请检查sql语句和连接参数"+connName);
            }
        } catch (Exception e) {
            // Connection, parsing and SQL errors all end here, with the exception message appended
            // to the failure text.
            gwAssert.assertTrue(false,"接口验证：根据SQL【"+sql+"】在数据库中执行失败.请检查sql语句和连接参数"+connName+","+e.getMessage());
        }
    }

    /**
     * 初始化数据库
     * @param connString
     * @return
     */
    private static DBHelper initDB(String connString ){
        int pipeIndex = connString.indexOf("|");
        int atIndex = connString.indexOf("@");
        // The last colon and last slash are used, so the host is the text between @ and the last
        // colon, and the port is the text between the last colon and the last slash. If that slash
        // does not come after the colon, substring throws.
        int colonIndex = connString.lastIndexOf(":");
        int slashIndex = connString.lastIndexOf("/");
        String dbType = connString.substring( 0 ,pipeIndex );
        String[] dbParam = connString.substring(pipeIndex+1, atIndex).split("/");
        // Credentials without a slash give fewer than two parts, so parsing is logged as failed
        // and null is returned.
        if ( dbParam.length <2 ){
            Log.failed("接口验证：验证数据库，数据库连接参数解析失败："+connString);
            return null;
        }
        String dbUserName = dbParam[0];
        String dbPassword = dbParam[1];
        String dbIP = connString.substring( atIndex+1,colonIndex );
        String dbPort = connString.substring( colonIndex+1,slashIndex );
        String dbName = connString.substring( slashIndex+1);
        String dbUrl = "";
        // The type is matched case-insensitively. An unknown type leaves dbUrl empty and still
        // builds a DBHelper with it. For sqlite only the host part is used, as the file path.
        switch (dbType.toLowerCase()){
            case "mysql":
                dbUrl = String.format("jdbc:MySQL://%s:%s/%s",dbIP,dbPort,dbName);
                break;
            case "oracle":
                dbUrl = String.format("jdbc:oracle:thin:@%s:%s:%s",dbIP,dbPort,dbName);
                break;
            case "postgresql":
                dbUrl = String.format( "jdbc:postgresql://%s:%s/%s",dbIP,dbPort,dbName );
                break;
            case "sqlite":
                dbUrl = String.format("jdbc:sqlite:%s",dbIP);
                break;
        }

        // dbType is passed on in its original case, not lower-cased.
        return new DBHelper( dbType, dbUrl,dbUserName,dbPassword );
    }

    /**
     * 验证jsonpath
     */
    private static void verifyJsonPath( ActionBean actionBean, String responseContent, GWAssert gwAssert ){
        String jsonpath = actionBean.getConditionContent();
        String expect = actionBean.getExpectResult();

        //验证
        try {
            // DEFAULT_PATH_LEAF_TO_NULL makes a missing leaf read as null instead of throwing.
            // That null then makes toString throw, so the catch reports a failure that includes
            // the response body.
            Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
            Object object = JsonPath.using(conf).parse(responseContent).read(jsonpath);
            //分析逻辑 过滤操作将[] 和 引号移除
            String jsonValue = object.toString().replace("[","").replace("]","").replaceAll("\"","");
            // The comparison is delegated to Utils.verifyString4Double, with the expected value as
            // the first argument.
            gwAssert.assertTrue(Utils.verifyString4Double( expect, jsonValue ), "接口验证：根据jsonpath【"+jsonpath+"】在接口返回的json中获取到值为：【"+jsonValue+"】,目标为:【"+expect+"】" );

        } catch (Exception e){
            gwAssert.assertTrue(false, "接口验证：根据jsonpath【"+jsonpath+"】在接口返回的json中获取值失败,响应内容为"+responseContent);
        }



    }

    /**
     * 验证xpath
     */
    private static void verifyXpath( ActionBean actionBean, String responseContent, GWAssert gwAssert ){
        // An attribute of "text" (any case) reads the element's text; any other value is treated
        // as an attribute name.
        String xpath = actionBean.getConditionContent();
        String attribute = actionBean.getAttribute();
        String expect = actionBean.getExpectResult();
        //使用jsoup转换输入以修复不规范的返回值
        try {
            //传入html分析
            Document doc = Jsoup.parse(responseContent);
            doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
            org.dom4j.Document document = DocumentHelper.parseText(doc.html());
            // When no node matches, node is null and the read below throws, so the catch reports
            // the failure. A missing attribute yields null, and that null is then compared.
            Element node = (Element) document.selectSingleNode( xpath );
            String value = "";
            if ( "text".equalsIgnoreCase( attribute )){
                value = node.getText();
            } else {
                //获取期望属性值
                value = node.attributeValue( attribute );
            }
            gwAssert.assertTrue(Utils.verifyString4Double( expect, value ), "接口验证：根据xpath【"+xpath+"】在接口返回的"+actionBean.getActionType()+"中获取到的值为：【"+value+"】,目标为：【"+expect+"】");
        } catch (Exception e) {
            gwAssert.assertTrue(false, "接口验证：根据xpath【"+xpath+"】在接口返回的"+actionBean.getActionType()+"中获取值失败,返回内容为:"+responseContent);
        }

    }

    /**
     * 验证包含字符串
     * @param actionBean
     * @param responseContent
     * @param gwAssert
     */
    private static void verifyContain( ActionBean actionBean, String responseContent, GWAssert gwAssert ){
        //获取期望结果
        String expect = actionBean.getExpectResult();
        // Containment check, with the body as the actual value and the expected result as the text
        // to find.
        gwAssert.assertContains( responseContent, expect, "接口验证：接口返回字符串为【"+responseContent+"】,包含内容为【"+expect+"】" );
    }

    /**
     * 验证字符串全等
     * @param actionBean
     * @param responseContent
     * @param gwAssert
     */
    private static void verifyEquals(ActionBean actionBean, String responseContent, GWAssert gwAssert) {
        //获取期望结果
        String expect = actionBean.getExpectResult();
        // Whole-body equality, with the actual body first and the expected result second.
        gwAssert.assertEquals( responseContent, expect, "接口验证：接口返回字符串为【"+responseContent+"】");

    }

    /**
     * 验证返回string 和文件文本的对比
     * @param actionBean
     * @param responseContent
     * @param gwAssert
     */
    private static void verifyStringFiles( ActionBean actionBean, String responseContent, GWAssert gwAssert ){
        try {
            //图片特殊处理
            if ( !responseContent.equals("图片内容......")){
                String filePath = actionBean.getExpectResult();
                Log.done("文件路径："+filePath);
                File expectFile = new File( filePath);
                //先生成比对文件
                ByteArrayInputStream stream = new ByteArrayInputStream(responseContent.getBytes());
                String filename = Utils.time();
                // Each call writes a new file named by Utils.time() under user.dir/temp, which
                // assertFile then compares.
                String filepath = System.getProperty("user.dir")+"/temp/"+filename;
                //将流写入临时文件
                Log.done("生成临时文件:"+filepath);
                File actualFile = new File(filepath);
                // FileOutputStream does not create user.dir/temp, so it is made first.
                Utils.createFloder(System.getProperty("user.dir")+"/temp");
                OutputStream os = new FileOutputStream(actualFile);
                int bytesRead = 0;
                byte[] buffer = new byte[8192];
                // Copies the body in 8192-byte chunks until read returns -1.
                while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.close();
                stream.close();
                // The actual file is passed first and the reference file second.
                gwAssert.assertFile( actualFile,expectFile, "接口验证: 接口返回内容文件验证");
            } else {
                gwAssert.assertTrue(false, "接口验证: 返回内容为图片,不能进行文本对比");
            }
        } catch (Exception e) {
            gwAssert.assertTrue(false, "文件对比失败");
            e.printStackTrace();
        }
    }

    /**
     * 验证响应文件
     * @param actionBean
     * @param responseFile
     * @param gwAssert
     */
    private static void verifyFiles(ActionBean actionBean, File responseFile, GWAssert gwAssert) {
        // The expected result is the path of the reference file.
        String filePath = actionBean.getExpectResult();
        try {
            Log.done("文件路径："+filePath);
            File expectFile = new File( filePath);

            // On a mismatch, the response file is handed to Utils.saveFileWithActualResult
            // together with the expected path, and the returned path is logged.
            boolean isSame = Utils.compareFile( responseFile, expectFile);
            if ( isSame ){
                gwAssert.assertTrue(true, "接口验证: 接口返回文件验证");
            } else {
                gwAssert.assertTrue(false, "接口验证: 接口返回文件验证");
                String savefilePath = Utils.saveFileWithActualResult( responseFile,filePath);
                Log.done("保存真实返回结果，路径："+savefilePath);
            }

        } catch (Exception e) {
            gwAssert.assertTrue(false, "文件对比失败");
            // An exception during the comparison triggers the same save of the actual result as a
            // mismatch does.
            String savefilePath = Utils.saveFileWithActualResult( responseFile,filePath);
            Log.done("保存真实返回结果，路径："+savefilePath);
            e.printStackTrace();
        }
    }

    /**
     * 验证返回响应文件长度(File)
     * @param actionBean
     * @param responseFile
     * @param gwAssert
     */
    private static void verifyFileLength(ActionBean actionBean, File responseFile, GWAssert gwAssert) {
        try {
            String value = actionBean.getExpectResult();
            // The expected result is used either as a path or as a number. If it names an existing
            // file, the two file lengths are compared. Otherwise the text, for example "2048", is
            // checked against the response file's length through verifyString4Double.
            File expectFile = new File( value );
            if ( expectFile.exists() ){
                //根据文件长度
                Log.done("文件路径："+value);
                // File.length() returns 0 for a file that does not exist, so a missing response
                // file fails against any non-empty reference.
                if ( responseFile.length() == expectFile.length() ){
                    gwAssert.assertTrue(true, "接口验证: 接口返回文件长度验证，期望文件长度："+expectFile.length()+"，实际文件长度："+responseFile.length());
                } else {
                    gwAssert.assertTrue(false, "接口验证: 接口返回文件长度验证，期望文件长度："+expectFile.length()+"，实际文件长度："+responseFile.length());
                    String savefilePath = Utils.saveFileWithActualResult( responseFile,value);
                    Log.done("保存真实返回结果，路径："+savefilePath);
                }

            } else {
                //根据字符串
                gwAssert.assertTrue( Utils.verifyString4Double( value, responseFile.length()+""), "接口验证: 接口返回文件长度验证，期望文件长度："+value+"，实际文件长度："+responseFile.length() );

            }
        } catch (Exception e) {
            gwAssert.assertTrue(false, "文件长度对比失败");
            String savefilePath = Utils.saveFileWithActualResult( responseFile,actionBean.getExpectResult());
            Log.done("保存真实返回结果，路径："+savefilePath);
            e.printStackTrace();
        }
    }

    /**
     * 图片比较
     * @param actionBean
     * @param responseFile
     * @param gwAssert
     */
    private static void verifyImg( ActionBean actionBean, File responseFile, GWAssert gwAssert ) {
        try {
            String filePath = actionBean.getExpectResult();
            Log.done("图片路径："+filePath);

            //默认相似度
            double score =0.98;
            // An empty or missing condition keeps the 0.98 default. A non-numeric condition
            // throws, and the catch reports "图片对比异常".
            if(Utils.isNotEmpty(actionBean.getConditionContent())) {
                score = Double.parseDouble(actionBean.getConditionContent());
            }
            // The branches below read the tag returned by Utils.imgCompare: 1 as passing, 0 as
            // below the threshold, and any other value as a comparison error.
            int tag = Utils.imgCompare(filePath, responseFile.getPath(),score);
            // On failure the actual image is saved against the fixed report/screenshot/screen.png
            // path, not the expected image path.
            String rFilePath = System.getProperty("user.dir") + "/report/screenshot/screen.png";
            if(tag == 1){
                gwAssert.assertTrue( true, "图片对比成功,相似度大于"+score*100+"%");
            }
            //相似度低于配置阈值
            else if(tag ==0){
                gwAssert.assertTrue( false, "图片对比失败,相似度小于"+score*100+"%");
                String savefilePath = Utils.saveFileWithActualResult( responseFile,rFilePath);
                Log.done("保存真实返回结果，路径："+savefilePath);
            }
            // 遍历图片出现异常
            else {
                gwAssert.assertTrue(false, "图片对比异常");
                String savefilePath = Utils.saveFileWithActualResult( responseFile,rFilePath);
                Log.done("保存真实返回结果，路径："+savefilePath);
            }
        } catch (Exception e) {
            // Reached on a non-numeric threshold or on any exception from the comparison or the
            // save.
            gwAssert.assertTrue(false, "图片对比异常");
            Log.done("图片对比操作失败，请检查对比参数");
        }
    }

    /**
     * 图片比较
     * @param actionBean
     * @param responseFile
     * @param gwAssert
     */
    private static void verifyImg_px( ActionBean actionBean, File responseFile, GWAssert gwAssert ) {
        try {
            String filePath = actionBean.getExpectResult();
            Log.done("图片路径："+filePath);

            //默认相似度
            double score =0.98;
            // Same default and parsing rule as verifyImg: an empty condition keeps 0.98, and a
            // non-numeric one throws into the catch below.
            if(Utils.isNotEmpty(actionBean.getConditionContent())) {
                score = Double.parseDouble(actionBean.getConditionContent());
            }
            // The flow is identical to verifyImg except that the comparison goes through
            // Utils.imgCompare_px.
            int tag = Utils.imgCompare_px(filePath, responseFile.getPath(),score);
            String rFilePath = System.getProperty("user.dir") + "/report/screenshot/screen.png";
            if(tag == 1){
                gwAssert.assertTrue( true, "图片对比成功,相似度大于"+score*100+"%");
            }
            //相似度低于配置阈值
            else if(tag ==0){
                gwAssert.assertTrue( false, "图片对比失败,相似度小于"+score*100+"%");
                String savefilePath = Utils.saveFileWithActualResult( responseFile,rFilePath);
                Log.done("保存真实返回结果，路径："+savefilePath);
            }
            // 遍历图片出现异常
            else {
                gwAssert.assertTrue(false, "图片对比异常");
                String savefilePath = Utils.saveFileWithActualResult( responseFile,rFilePath);
                Log.done("保存真实返回结果，路径："+savefilePath);
            }
        } catch (Exception e) {
            gwAssert.assertTrue(false, "图片对比异常");
            Log.done("图片对比操作失败，请检查对比参数");
        }
    }

    /**
     * 正则匹配
     * @param actionBean
     * @param responseContent
     * @param gwAssert
     */
    private static void verifyRegular(ActionBean actionBean, String responseContent, GWAssert gwAssert) {
        String regular = actionBean.getConditionContent();

        //验证
        try {
            // The pattern is compiled on each call. find() searches anywhere in the body, so "\d+"
            // passes on "id=42". An invalid pattern throws PatternSyntaxException, which the catch
            // reports.
            Pattern replaceParamPattern = Pattern.compile(regular);
            Matcher m = replaceParamPattern.matcher(responseContent);
            //如果寻找到匹配值
            if (m.find()) {
                gwAssert.assertTrue( true, "接口验证：根据正则表达式【"+regular+"】在接口返回内容:"+responseContent+"中匹配成功");
            } else {
                gwAssert.assertTrue( false, "接口验证：接口返回字符串中未找到匹配正则表达式【"+regular+"】的字符");
            }
        } catch (Exception e) {
            gwAssert.assertTrue( false, "接口验证：匹配正则表达式【"+regular+"】失败");
        }
    }

    /**
     * 变量保存
     */
    private static void save( ActionBean actionBean, ResponseBean response, GWAssert gwAssert ){
        // The condition type selects the extractor. An unknown type leaves isSuccess false.
        String saveTerm = actionBean.getConditionType();
        boolean isSuccess = false;
        switch (saveTerm.toLowerCase()) {
            case "jsonpath":
                isSuccess = saveJsonPath( actionBean, response.getResponseContent());
                break;
            case "xpath":
                isSuccess = saveXpath( actionBean, response.getResponseContent());
                break;
            case "regular":
                isSuccess = saveRegular( actionBean, response.getResponseContent());
                break;
            case "header":
                isSuccess = saveHeader( actionBean, response.getAllHeader());
                break;
            default:
                isSuccess = false;
        }

        // Every kind of save ends in this single assertion carrying the success flag. The message
        // is fixed, so the reason for a failure appears only in the Log.failed lines.
        gwAssert.assertTrue(isSuccess,"验证变量保存成功");
    }

    /**
     * Takes the first header whose name matches case-insensitively, so a condition of
     * "content-type" matches "Content-Type".
     */
    private static boolean saveHeader( ActionBean actionBean, Header[] header ){
        String saveField = actionBean.getVarName();
        String headerName = actionBean.getConditionContent();

        if (header == null ){
            Log.failed("变量保存失败：未获取到响应header");
            return false;
        }

        String saveValue = "";
        for ( int i=0;i<header.length; i++ ){
            if ( header[i].getName().equalsIgnoreCase( headerName )){
                //获取header中的值
                saveValue = header[i].getValue();
                Log.done( "变量保存：把接口返回header中【" + headerName + "】的值：【" + saveValue + "】保存为变量：【" + saveField + "】");
                break;
            }
        }

        // An empty header value is treated the same as a missing header, so a present but empty
        // header also fails.
        if (saveValue.equals("")){
            Log.failed("变量保存失败：未在相应header中找到【"+headerName+"】");
            return false;
        }

        // The value is stored under the action's variable name.
        EnvData.setEnvData(saveField, saveValue );
        return true;

    }

    /**
     * 字段保存json
     * @param actionBean
     * @param responseContent
     * @return
     */
    private static boolean saveJsonPath( ActionBean actionBean, String responseContent ){
        String saveField = actionBean.getVarName();
        String jsonpath = actionBean.getConditionContent();

        // Same missing-leaf-to-null configuration as verifyJsonPath, so a missing path throws on
        // toString and returns false from the catch.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        try {
            Object object = JsonPath.using(conf).parse(responseContent).read(jsonpath);

            // A result that is empty after stripping, such as [] or "", returns false without
            // saving anything.
            if ( Utils.isEmpty( object.toString().replace("[","").replace("]","").replaceAll("\"","") ) ){
                Log.failed("变量保存,根据jsonpath【"+jsonpath+"】未找到需要保存的变量");
                return false;
            }

            // The value is saved in the same stripped form that verifyJsonPath compares, so
            // ["a","b"] is stored as a,b.
            String saveValue = object.toString().replace("[","").replace("]","").replaceAll("\"","");
            EnvData.setEnvData(saveField, saveValue);
            Log.done("变量保存：把接口返回json中指定jsonpath【"+jsonpath+"】的值：【"+saveValue+"】保存为变量：【"+saveField+"】");
            return true;
        } catch (Exception e) {
            Log.failed("变量保存：把接口返回json中指定jsonpath【"+jsonpath+"】的值保存为变量：【"+saveField+"】失败：【"+e.getMessage()+"】");
            return false;
        }

    }

    /**
     * 变量保存xml
     * @param actionBean
     * @param responseContent
     * @return
     */
    private static boolean saveXpath( ActionBean actionBean, String responseContent ){
        String saveField = actionBean.getVarName();
        String attribute = actionBean.getAttribute();
        String xpath = actionBean.getConditionContent();


        // The SAXReader parses jsoup's XML output, so XPaths again see the html/body wrapper.
        SAXReader reader = new SAXReader();

        try {
            //传入html分析
            org.jsoup.nodes.Document doc = Jsoup.parse(responseContent);
            doc.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);

            org.dom4j.Document document = reader.read(new StringReader(doc.html()));
            // When no node matches, node is null and the read throws, so the method returns false
            // from the catch.
            Element node = (Element) document.selectSingleNode( xpath );

            String saveValue = "";
            // A missing attribute makes attributeValue return null, and that null is passed on to
            // EnvData.setEnvData.
            if ( "text".equalsIgnoreCase( attribute )){
                saveValue = node.getText();
            } else {
                //获取期望属性值
                saveValue = node.attributeValue( attribute );
            }

            //保存变量
            EnvData.setEnvData(saveField, saveValue );
            Log.done("变量保存：把接口返回xml中指定xpath【"+xpath+"】的值：【"+saveValue+"】保存为变量：【"+saveField+"】");
            return true;

        } catch (Exception e) {
            Log.failed("变量保存：把接口返回xml中指定xpath【"+xpath+"】的值保存为变量：【"+saveField+"】失败：【"+e.getMessage()+"】");
            return false;
        }
    }

    /**
     * 字段保存regular
     * @param actionBean
     * @param responseContent
     * @return
     */
    private static boolean saveRegular( ActionBean actionBean, String responseContent ){
        String saveField = actionBean.getVarName();
        String regular = actionBean.getConditionContent();

        //验证
        try {
            Pattern replaceParamPattern = Pattern.compile(regular);
            Matcher m = replaceParamPattern.matcher(responseContent);
            //如果寻找到匹配值
            if (m.find()) {
                //获取正则匹配到的值并保存
                String saveValue = m.group( 0 );
                EnvData.setEnvData(saveField, saveValue );
                Log.done("变量保存：把接口返回字符串中匹配正则表达式【"+regular+"】的值：【"+saveValue+"】保存为变量：【"+saveField+"】");
                return true;
            } else {
                // No match is logged with Log.done rather than Log.failed, yet it still returns
                // false, so the save assertion fails.
                Log.done("变量保存：接口返回字符串中未找到匹配正则表达式【"+regular+"】的字符");
                return false;
            }
        } catch (Exception e) {
            Log.failed("变量保存：把接口返回字符串中匹配正则表达式【"+regular+"】的值保存为变量：【"+saveField+"】失败："+e.getMessage());
            return false;
        }
    }

    /**
     * 等待
     * @param actionBean
     * @param response
     */
    private static void wait(ActionBean actionBean, ResponseBean response) {
        // isNum accepts digits only, so "-1" and "1.5" go on to the "saveimg" check. An empty
        // string also passes isNum; parseInt then throws on it and the failure is logged without
        // waiting. The same happens when the value is too large for an int.
        if (isNum(actionBean.getExpectResult())){
            try {
                // The parsed number is logged as seconds and passed to Utils.wait.
                int second = Integer.parseInt( actionBean.getExpectResult());
                Utils.wait(second);
                Log.done( "等待:"+second+"秒" );
            } catch (Exception e) {
                Log.failed( "等待失败:"+e.getMessage() );
            }
        } else if ( actionBean.getExpectResult().equalsIgnoreCase("saveimg")){
                try {
                    String resp =  response.getResponseContent();
                    // The body must be a JSON object with a Results array, either at the top level
                    // or under data. Only the first element of that array is used.
                    JSONObject respData = JSONObject.parseObject(resp);
                    JSONObject result ;
                    if (respData.getJSONArray("Results")!=null) {
                        result = respData.getJSONArray("Results").getJSONObject(0);
                    }
                    else {
                        result = respData.getJSONObject("data").getJSONArray("Results").getJSONObject(0);
                    }
                    String serviceId = result.getString("serviceId");
                    String uniqueTaskId = result.getString("uniqueTaskId");
                    // imgData is expected to look like data:image/png;base64,<data>. Part 0 is the
                    // prefix and part 1 is the encoded image. Without a comma, index 1 throws and
                    // the catch logs it.
                    String[] imgContent = result.getJSONObject("image").getString("imgData").split(",");
                    String imgData = imgContent[1];
                    String imgFormat = imgContent[0];
                    // A prefix containing png gives .png, and everything else, including jpeg or
                    // gif, gives .jpg. The decoded image is then re-encoded in that format.
                    if (imgFormat.contains("png")){
                        imgFormat=".png";
                    }
                    else if (imgFormat.contains("jpg")){
                        imgFormat=".jpg";
                    }
                    else {
                        imgFormat=".jpg";
                    }
                    // The file name joins the task id and service id taken from the response.
                    String filename =System.getProperty("user.dir")+"/temp/"+uniqueTaskId+"_"+serviceId+imgFormat;
                    // The check uses canonical paths, so ids containing ../ that resolve outside
                    // user.dir/temp throw before anything is written.
                    if (!isInsideDir(new File(filename), new File(System.getProperty("user.dir")+"/temp"))) {
                        throw new IOException("截图文件路径不在temp目录内:"+filename);
                    }
                    convertBase64StrToImage(imgData,filename);
                    Log.done("保存截图图片:"+filename);
                }catch (Exception e) {
                    Log.failed("保存截图失败:"+e.getMessage());
                }
        }
    }

    private static boolean isInsideDir(File file, File dir) throws IOException {
        // The separator is appended so that a sibling with the same prefix, such as /app/temp2/x
        // against /app/temp/, is not counted as inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private static boolean isNum(String str){
        // Accepts only digit characters. An empty string passes, because the loop never runs.
        for (int i = 0; i < str.length(); i++){
            if (!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * 将 base64 转为图片
     * @param base64String
     * @param imageFileName 含有后缀名, 如 D:/image/test.png
     */
    private static void convertBase64StrToImage(String base64String, String imageFileName) {
        ByteArrayInputStream bais = null;
        try {
            // 获取图片本地存储路径的后缀名, 供图片写操作使用
            String suffix = imageFileName.substring(imageFileName.lastIndexOf(".") + 1);
            // 解码base64字符串获得图片字节数组
            byte[] bytes = Base64.getDecoder().decode(base64String);
            // 创建字节数组输入流
            bais = new ByteArrayInputStream(bytes);
            // 传入字节输入流, 构造图片缓冲输入流
            BufferedImage bufferedImage = ImageIO.read(bais);
            // 图片写本地
            File imageFile = new File(imageFileName);
            //判断文件夹是否存在，不存在则创建文件夹
            if (!imageFile.getParentFile().exists()){
                // Missing parent directories are created before writing.
                imageFile.getParentFile().mkdirs();
            }
            ImageIO.write(bufferedImage, suffix, imageFile);
        } catch (Exception e) {
            // Rethrown, so the caller's catch reports the failed save.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义操作
     * @param actionBean
     * @param response
     * @param gwAssert
     */
    private static void custom( ActionBean actionBean, ResponseBean response, GWAssert gwAssert ){
        // Each known custom type asserts its own success flag. An unknown type asserts false.
        String customTerm = actionBean.getConditionType();
        boolean isSuccess = false;
        switch (customTerm.toLowerCase()){
            case "savebase64toimage":
                //将base64编码保存为图片
                isSuccess = savebase64toimage( actionBean, response.getResponseContent() );
                gwAssert.assertTrue(isSuccess, "savebase64toimage action执行成功");
                break;
            case "savecontent4file":
                //将响应内容保存为文件
                isSuccess = savecontent2file( actionBean, response.getResponseContent() );
                gwAssert.assertTrue(isSuccess, "savecontent2file action执行成功");
                break;
            default:
                gwAssert.assertTrue(isSuccess, "未找到自定义action");
        }
    }

    /**
     * 将base64编码保存为图片
     * @param actionBean
     * @param responseContent
     * @return
     */
    private static boolean savebase64toimage(ActionBean actionBean, String responseContent) {
        // The condition must be "jsonpath|dir", split on a literal pipe into exactly two parts.
        // split drops trailing empty strings, so "$.img|" gives one part and fails the count
        // check.
        String[] params = actionBean.getConditionContent().split("\\|");
        if ( params.length ==2 ){
            try {
                    String jsonpath = params[0];
                    String savefilepath = params[1];

                    JSONObject jsonObject = JSON.parseObject(responseContent);

                    // This uses fastjson's JSONPath syntax on the parsed object, unlike the Jayway
                    // JsonPath used by the jsonpath verify and save.
                    Object object =  JSONPath.eval(jsonObject, jsonpath);
                    if( object==null || Utils.isEmpty( object.toString())){
                        Log.failed("根据jsonpath【"+jsonpath+"】未找到base64图片编码");
                        return false;
                    }

                    // The value found must itself be a JSON object, or its text, containing an
                    // imgData field.
                    JSONObject imgJson = JSON.parseObject(object.toString());
                    String imgValue = imgJson.getString("imgData");
                    //获取imgdata
                    String[] imgContent = imgValue.split(",");
                    String imgData = imgContent[1];

                    String imgFormat = imgContent[0];
                    if (imgFormat.contains("png")){
                        imgFormat=".png";
                    }
                    else if (imgFormat.contains("jpg")){
                        imgFormat=".jpg";
                    }
                    else {
                        imgFormat=".jpg";
                    }
                    String filename ="";
                    // A dir of "default" saves to user.dir/temp. For example,
                    // "$.data.image|default" with a png prefix writes user.dir/temp/<time>.png,
                    // and any other dir gets dir/<time> plus the extension.
                    if( savefilepath.equals("")||savefilepath.equalsIgnoreCase("default")){
                        //默认保存在temp
                        filename=System.getProperty("user.dir")+"/temp/"+ Utils.time()+imgFormat;
                    }
                    else{
                        filename=savefilepath+"/"+Utils.time()+imgFormat;
                    }
                    // convertBase64StrToImage creates missing directories and throws on decode or
                    // write errors, which lands in the catch below.
                    convertBase64StrToImage(imgData,filename);
                    Log.done("保存Base64为图片，图片位置："+filename);
                    return true;
            }
            catch (Exception e){
                Log.failed("图片保存失败"+e.getMessage() );
                return false;
            }
        }
        else {
            Log.failed("图片保存失败，参数不正确" );
            return false;
        }
    }

    /**
     * 将响应内容保存为文件
     * @param actionBean
     * @param responseContent
     * @return
     */
    private static boolean savecontent2file(ActionBean actionBean, String responseContent) {
        try {
            String savefilepath=actionBean.getConditionContent();
            // getBytes uses the platform default charset, so the file's bytes depend on that
            // setting.
            ByteArrayInputStream stream = new ByteArrayInputStream(responseContent.getBytes());
            String filename = Utils.time();
            String filepath = "";
            // A null or empty path writes to user.dir/temp, which is made first.
            if( savefilepath==null||savefilepath.equals("")){
                //默认保存在temp
                Utils.createFloder(System.getProperty("user.dir")+"/temp");
                filepath=System.getProperty("user.dir")+"/temp/"+filename;
            }
            else{
                // A custom directory is not created here, so FileOutputStream throws if it is
                // missing and the method returns false. The file name has no extension.
                filepath = savefilepath+"/"+filename;
            }
            File actualFile = new File(filepath);
            OutputStream os = new FileOutputStream(actualFile);
            int bytesRead ;
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1.
            while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.close();
            stream.close();

            Log.done("保存响应内容到："+filepath);
            return true;
        }
        catch (Exception e){
            Log.failed("响应内容保存失败");
            return false;
        }
    }
}
