/*
 * Runs SQL through a JDBC connection chosen by database type, and searches MongoDB documents for a
 * field value. Each SQL call opens its own connection through getConnection. The update methods
 * close the statement and connection before they return. executeQuery hands back an open ResultSet
 * instead, and the read helpers here close it through free(rs), which also closes the statement
 * and connection behind it. The MongoDB helpers keep the last client in a field so that
 * isValueExistInDocumemt can close it after its search.
 */
package com.garralin.apitest.utils;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

/**
 * 
 * @Description 数据库辅助类,支持MySQL/Oracle/PostgreSQL/SQLite/MongoDB
 */
public class DBHelper {
    /**
     * getConnection compares the type case-insensitively, so "MySQL" and "mysql" pick the same
     * driver.
     */
    private String dbType = "";
    private String url = "";
    private String user = "";
    private String password = "";
    /** The client connectionMongoDB opened last; isValueExistInDocumemt closes it when done. */
    private MongoClient mongoClient;

    /**
     * 初始化数据连接
     * 
     * @param dbType
     * @param dbURL
     * @param dbUser
     * @param dbPassword
     */
    public DBHelper(String dbType,String dbURL,String dbUser,String dbPassword){
        this.dbType = dbType;
        url = dbURL;
        user = dbUser;
        password = dbPassword;
    }

    /**
     * Leaves the type empty, so getConnection returns null for this instance; only the MongoDB
     * methods, which take host and port as arguments, work from it.
     */
    public DBHelper(){
        
    }
    
    /**
     * 按数据库类型创建连接,支持MySQL/Oracle/PostgreSQL/SQLite
     */

    public Connection getConnection() throws Exception
    {
        
        // Stays null for "mongodb" and for any type not listed below; a caller that then calls
        // createStatement or prepareStatement gets a NullPointerException.
        Connection conn = null;
        
     // MongoDB连接放到独立接口中实现,此处不返回连接
        if(!dbType.equalsIgnoreCase("mongodb")){
            if(dbType.equalsIgnoreCase("mysql")){
                // Loading the driver class by name registers it with DriverManager, so the driver
                // jar must be on the classpath or this throws ClassNotFoundException.
                Class.forName("com.mysql.jdbc.Driver");
                if (null == conn)
                {
                    conn = DriverManager.getConnection(url, user, password);
                }
            }else if(dbType.equalsIgnoreCase("oracle")){
                Class.forName("oracle.jdbc.driver.OracleDriver");
                if (null == conn)
                {
                    conn = DriverManager.getConnection(url, user, password);
                }
            }else if(dbType.equalsIgnoreCase("postgresql")){
                Class.forName("org.postgresql.Driver");
                if (null == conn)
                {
                    conn = DriverManager.getConnection(url, user, password);
                }
            }else if(dbType.equalsIgnoreCase("sqlite")){
                Class.forName("org.sqlite.JDBC");
                // SQLite takes no user or password; the URL alone names the database.
                conn = DriverManager.getConnection(url);

            }
        }
        return conn;
    }

    /**
     * 数据库增加/修改/删除操作
     * 
     * @param sql
     * @return 返回executeUpdate影响的行数
     * @throws Exception
     */
    public int executeNonQuery(String sql) throws Exception
    {
        int result = 0;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.getConnection();
            stmt = conn.createStatement();
            // executeUpdate returns the number of rows changed, e.g. 3 for an UPDATE that touches
            // three rows, and 0 for statements such as CREATE TABLE.
            result = stmt.executeUpdate(sql);
        }
        catch (Exception err)
        {
        	free(null, stmt, conn);
            // The cause is dropped; only the SQL text reaches the caller.
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            // Runs on success too, so each call opens and closes its own connection.
            free(null,stmt,conn);
        }
        return result;
    }
    /**
     * 数据库增加/修改/删除操作,不输出日志
     * @param sql
     * @return
     * @throws Exception
     */
    public int executeNonQueryNoLog(String sql) throws Exception
    {
        // Takes the same steps as executeNonQuery(String); neither method writes a log here.
        int result = 0;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.getConnection();
            stmt = conn.createStatement();
            result = stmt.executeUpdate(sql);
        }
        catch (Exception err)
        {
        	free(null, stmt, conn);
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(null,stmt,conn);
        }
        return result;
    }
    /**
     * 带参数sql
     * @param sql
     * @param obj
     * @return
     * @throws Exception
     */
 
    public int executeNonQuery(String sql,Object ... obj) throws Exception
    {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = this.getConnection();
            pstmt = conn.prepareStatement(sql);
            for (int i = 0;i < obj.length;i++){
                // JDBC parameters are numbered from 1, so obj[0] fills the first ? in the SQL.
                pstmt.setObject(i + 1, obj[i]);
            }
            result = pstmt.executeUpdate();
        }
        catch (Exception err)
        {
        	free(null, pstmt, conn);
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(null,pstmt,conn);
        }
        return result;
    }
    
    /**
     * On success the statement and connection stay open so the returned ResultSet can still be
     * read. free(rs) closes them with it.
     */
    public ResultSet executeQuery(String sql) throws Exception
    {

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = this.getConnection();
            stmt = conn.createStatement();
            rs =  stmt.executeQuery(sql);
            return rs;
        }
        catch (Exception err)
        {
        	free(null, stmt, conn);
            // Only the message is kept, and it is null for exceptions such as the
            // NullPointerException raised when getConnection returned null.
            throw new Exception(err.getMessage());
        }
       
    }
    
    /**
     * 读取数据库中的字段值为字符串 指定字段名
     * @param sql
     * @param celname
     * @return
     * @throws Exception
     */
    public String executeQueryString(String sql,String celname) throws Exception
    {

        String result = "";
        ResultSet rs = executeQuery(sql);
        try
        {
            // With no rows the cursor ends past the last row, getString throws, and the caller
            // gets the SQL-failure exception; with several rows only the first is read.
            rs.next();
            result = rs.getString(celname);
            
        }
        catch (Exception e)
        {
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            // free(rs) also closes the statement and connection that executeQuery left open.
            free(rs,null,null);
        }
        return result;
    }
    /**
     * 读取数据库中的字段值为字符串 指定字段计数
     * 
     * @param sql
     * @param celindex
     * @return
     * @throws Exception
     */
    public String executeQueryString(String sql,int celindex) throws Exception
    {

        String result = "";
        ResultSet rs = null;
        try
        {
            rs = executeQuery(sql);
            if(null == rs) return "";
            rs.next();
            // Column indexes start at 1.
            result = rs.getString(celindex);
            
        }
        catch (Exception e)
        {
            // Unlike the name-based overload, this passes on the original message instead of the
            // SQL text.
            throw new Exception(e.getMessage());
        }
        finally
        {
            free(rs,null,null);
        }
        return result;
    }
    /**
     *  获取byte[] 指定字段计数
     * @param sql
     * @param celindex
     * @return
     * @throws Exception
     */
    public byte[] executeQueryByte(String sql,int celindex) throws Exception
    {

        byte[] data = null;
        ResultSet rs = executeQuery(sql);
        try
        {
            rs.next();
            // With no rows getBytes throws and the call is reported as a SQL failure.
            data =  rs.getBytes(celindex);
            
        }
        catch (Exception e)
        {
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(rs,null,null);
        }
        return data;
    }
    /**
     * 获取list<byte[]> 
     * @param sql
     * @return
     * @throws Exception
     */
    public List<byte[]> executeQueryBytes(String sql) throws Exception
    {

        byte[] data = null;
        ResultSet rs = executeQuery(sql);
        List<byte []> list = new ArrayList<byte []>();
        try
        {
            // The first column of each row, in order.
            while(rs.next()) {
                    data =  rs.getBytes(1);
                    list.add(data);
            }
          
        }
        catch (Exception e)
        {
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(rs,null,null);
        }
        return list;
    }
    

    
    /**
     * 带查询参数的sql
     * 
     * @param sql
     * @param obj
     * @return
     * @throws Exception
     */
    public ResultSet executeQuery(String sql,Object ... obj)throws Exception
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Each call opens a new connection, which stays open with the returned result set
            // until free(rs).
            conn = this.getConnection();
            pstmt = conn.prepareStatement(sql);
            for (int i = 0;i < obj.length;i++)
            {
                pstmt.setObject(i + 1, obj[i]);
            }
            rs =  pstmt.executeQuery();
        }
        catch (SQLException err)
        {
        	// Only SQLException is wrapped here; a driver-loading failure, or the
        	// NullPointerException from a null connection, leaves the method unchanged.
        	free(rs, pstmt, conn);
            throw new Exception("sql执行失败:" + sql);
        }
        // 结果集交给调用方使用并释放,此处不能关闭
        return rs;
    }
    /**
     * 判断记录存在
     * @param sql
     * @return
     * @throws Exception
     */
    public Boolean isExist(String sql) throws Exception
    {
        ResultSet rs = null;
        try
        {
            // With one argument this resolves to executeQuery(String), not the varargs overload.
            rs = executeQuery(sql);
            // Rows are counted by stepping through them, which forward-only result sets allow:
            // 3 rows give 3, an empty set gives 0.
            int count = 0;
            while (rs.next()) count++;
            if (count > 0)
            {
                return true;
            }
            return false;

        }
        catch (Exception err)
        {
            // free ignores a null rs, so a failure inside executeQuery closes nothing here;
            // executeQuery has already closed its own statement and connection.
            free(rs);
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            // Runs after the return value is chosen and closes the result set, statement and
            // connection; the second free after the catch finds rs closed and does nothing.
            free(rs);
        }
    }
    /**
     * 带参数的判断记录存在
     * @param sql
     * @param obj
     * @return
     * @throws Exception
     */
    public Boolean isExist(String sql,Object ...obj) throws Exception
    {
        ResultSet rs = null;
        try
        {
            // obj is forwarded as the varargs array, so each element binds to one ? in order.
            rs = executeQuery(sql,obj);
            int count = 0;
            while (rs.next()) count++;
            if (count > 0)
            {
                return true;
            }
            return false;

        }
        catch (Exception err)
        {
            free(rs);
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(rs);
        }
    }
    /**
     * Counts rows by stepping through all of them: a query returning 120 rows moves the cursor 120
     * times, and no rows gives 0.
     */
    public int getCount(String sql) throws Exception
    {
        int result = 0;
        ResultSet rs = null;
        try
        {
            rs = executeQuery(sql);
            while (rs.next()) result++;
        }
        catch (Exception err)
        {
            free(rs);
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(rs);
        }
        return result;
    }
    /**
     * 带参数的查询结果记录条数
     * @param sql
     * @param obj
     * @return
     * @throws Exception
     */
    public int getCount(String sql,Object... obj) throws Exception
    {
        int result = 0;
        ResultSet rs = null;
        try
        {
            rs = executeQuery(sql,obj);
            while (rs.next()) result++;
        }
        catch (SQLException err)
        {
            // Only SQLException is wrapped; other exceptions pass through unchanged, and rs is
            // still closed in finally.
            throw new Exception("sql执行失败:" + sql);
        }
        finally
        {
            free(rs);
        }
        return result;
    }
    /**
     * 释放内存. The statement and connection that executeQuery opened for rs are closed with it.
     * @param rs
     */

    public void free(ResultSet rs)
    {

        try
        {
            // The isClosed check makes a second free on the same set do nothing, as when a catch
            // block and then finally both call it.
            if (rs != null && !rs.isClosed())
            {
                // The statement is taken from rs before rs.close(), and its connection is read as
                // an argument before free closes the statement.
                Statement st = rs.getStatement();
                rs.close();
                free(null, st, st.getConnection());
            }
        }
        catch (SQLException err)
        {
            err.printStackTrace();
        }
    }
    public void free(Statement st)
    {

        try
        {
            if (st != null)
            {
                st.close();
            }
        }
        catch (SQLException err)
        {
            err.printStackTrace();
        }
    }
    public void free(Connection conn)
    {

        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException err)
        {
            err.printStackTrace();
        }
    }
    /**
     * Closes in order: result set, then statement, then connection; each step skips a null
     * argument.
     */
    public void free(ResultSet rs,Statement st,Connection conn)
    {

         free(rs);
         free(st);
         free(conn);
        
    }
    
    /**
     * 连接MongoDB
     * @param IP
     * @param port
     * @param database
     * @return
     */
    public MongoDatabase connectionMongoDB(String IP,int port,String database){
      try{
         // Replaces the field, so this object can close only the client from its latest call.
         mongoClient = new MongoClient(IP, port);
         MongoDatabase mongoDatabase = mongoClient.getDatabase(database);
         Log.done("Connect to database successfully");
         return mongoDatabase;
      }catch(Exception e){
          Log.failed("Connect to database failed");
          // On failure getMongoDBCollection receives null, throws a NullPointerException inside
          // its own try, and returns null in turn.
          return null;
      }
  }
    
    /**
     * 获取文档集合
     * @param IP
     * @param port
     * @param database
     * @param collectionName
     * @return
     */
    public MongoCollection<Document> getMongoDBCollection(String IP,int port,String database,String collectionName){
        try{
            MongoDatabase mongoDatabase = connectionMongoDB(IP,port,database);
            MongoCollection<Document> collection = mongoDatabase.getCollection(collectionName); 
          
            return collection;
        }catch(Exception e){
            Log.failed(e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 判断文档集合中字段值是否包含某个值
     * @param IP
     * @param port
     * @param database
     * @param collectionName
     * @param field
     * @param value
     * @return true or false
     */
    public boolean isValueExistInDocumemt(String IP,int port,String database,String collectionName,String field,String value){
        try{
            MongoCollection<Document> collection = getMongoDBCollection(IP,port,database,collectionName);
             // Reads the whole collection and filters the documents on the client side.
             FindIterable<Document> findIterable = collection.find();
             MongoCursor<Document> mongoCursor = findIterable.iterator();
             while(mongoCursor.hasNext()){
                 Document document = mongoCursor.next();
                 // A document without the field is passed over.
                 String msg = Objects.toString(document.get(field), null);
                 // Matches a substring of the value's string form: a field holding "order-1001"
                 // matches "1001", and the first match ends the search.
                 if(null!=msg&&msg.contains(value)){
                     Log.done("在MongoDB中找到目标文档中字段值");
                     mongoCursor.close();
                     return true;
                 }
             }
             Log.done("在MongoDB中未找到目标文档中字段值");
        }catch(Exception e){
            // Any exception, connection failures included, is logged as a failed search and
            // returns false.
            Log.failed("在MongoDB中查询失败:"+e.getMessage());
        }finally{
            // Closes the client even after the early return, so each call connects afresh through
            // getMongoDBCollection.
            if(mongoClient != null)
                mongoClient.close();
        }
        return false;
    }
}
