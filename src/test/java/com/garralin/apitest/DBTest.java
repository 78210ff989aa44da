/*
 * Tests database access in four ways: verify db actions on a SQLite file named in a dbinfo file,
 * DBHelper's SQL methods directly, lock release between calls, and a MongoDB lookup against an
 * in-memory server. Each SQLite test recreates its database file under DIR through database. The
 * Mongo test binds its server to a free port and shuts it down in finally.
 */
package com.garralin.apitest;

import static com.garralin.apitest.ActionTest.*;
import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import com.garralin.apitest.utils.DBHelper;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.ResultSet;

import org.bson.Document;
import org.testng.annotations.Test;

/** Jobs 10, 20 and 21: database checks and DBHelper on SQLite, MongoDB on mongo-java-server. */
public class DBTest {

	// Loads TestSupport, which sets the properties the report needs, before the Mongo test logs.
	static {
		DIR.mkdirs();
	}

	static File database(String name) {
		// The path is made absolute so it works inside connection strings, and deleting the file
		// gives each test an empty database.
		File file = new File(DIR, name).getAbsoluteFile();
		file.delete();
		return file;
	}

	/** Job 10: verify db on the connection named in a dbinfo file given by -Ddbinfopath. */
	@Test
	public void verifiesDatabase() throws Exception {
		// The connection string follows type|user/password@host:port/dbname, with the SQLite file
		// path in the host slot and 0 as the port. The system property stays set for the rest of
		// the JVM.
		System.setProperty("dbinfopath", write("dbinfo.json", "{'local':'sqlite|u/p@" + database("verify.db") + ":0/main'}"));
		com.garralin.apitest.beans.ResponseBean response = get("text/plain", "");
		// exec as the expected result runs the statement. Creating, filling and reading the table
		// in that order yields x, so nothing fails.
		assertEquals(failures(response, action("verify", "db", "CREATE TABLE t(v TEXT)", "exec", "dbconnname", "local"),
				action("verify", "db", "INSERT INTO t VALUES ('x')", "exec", "dbconnname", "local"),
				action("verify", "db", "SELECT v FROM t", "x", "dbconnname", "local")), 0);
		// Three failures: a wrong value, a name absent from the dbinfo file, and a missing table.
		assertEquals(failures(response, action("verify", "db", "SELECT v FROM t", "y", "dbconnname", "local"),
				action("verify", "db", "SELECT v FROM t", "x", "dbconnname", "other"),
				action("verify", "db", "SELECT v FROM none", "x", "dbconnname", "local")), 3);
	}

	/** Job 20: DBHelper's SQL calls on SQLite. */
	@Test
	public void runsSql() throws Exception {
		DBHelper db = new DBHelper("sqlite", "jdbc:sqlite:" + database("helper.db"), "", "");
		db.executeNonQuery("CREATE TABLE t(id INTEGER, v TEXT)");
		// Parameters bind to the ? placeholders in order, and the return value is the number of
		// rows changed.
		assertEquals(db.executeNonQuery("INSERT INTO t VALUES (?, ?)", 1, "a"), 1);
		assertEquals(db.executeQueryString("SELECT v FROM t WHERE id = 1", 1), "a");
		// The column can be named by its 1-based index or by its label.
		assertEquals(db.executeQueryString("SELECT v FROM t WHERE id = 1", "v"), "a");
		db.executeNonQuery("INSERT INTO t VALUES (?, ?)", 2, "b");
		assertTrue(db.isExist("SELECT * FROM t WHERE id = 2"));
		assertFalse(db.isExist("SELECT * FROM t WHERE id = 9"));
		assertTrue(db.isExist("SELECT * FROM t WHERE id = ?", 1));
		assertFalse(db.isExist("SELECT * FROM t WHERE id = ?", 9));
		assertEquals(db.getCount("SELECT * FROM t"), 2);
		assertEquals(db.getCount("SELECT * FROM t WHERE id = 9"), 0);
		// Only id 2 is above 1, so the count is 1.
		assertEquals(db.getCount("SELECT * FROM t WHERE id > ?", 1), 1);
		assertEquals(db.getCount("SELECT * FROM t WHERE id > ?", 5), 0);
		// One byte array per row; with ORDER BY id the second one is b.
		assertEquals(new String(db.executeQueryBytes("SELECT v FROM t ORDER BY id").get(1)), "b");
		assertEquals(db.executeQueryBytes("SELECT v FROM t").size(), 2);
		// The ResultSet stays open for the caller, who has to close it.
		ResultSet rs = db.executeQuery("SELECT id FROM t");
		assertTrue(rs.next());
		assertEquals(rs.getInt(1), 1);
		rs.close();
		try {
			db.executeNonQuery("INSERT INTO none VALUES (1)");
			fail();
		} catch (Exception e) {
			// The message is a fixed prefix followed by the failing statement.
			assertEquals(e.getMessage(), "sql执行失败:INSERT INTO none VALUES (1)");
		}
	}

	/** Each query call closes its connection: an exclusive lock held by a connection left open would block the insert. */
	@Test
	public void queriesCloseTheirConnections() throws Exception {
		String file = database("locked.db").getPath();
		// The writer builds the table before the connection in exclusive locking mode touches the
		// file. SQLite in that mode keeps its lock after a read until the connection closes.
		DBHelper db = new DBHelper("sqlite", "jdbc:sqlite:" + file + "?locking_mode=EXCLUSIVE", "", "");
		DBHelper writer = new DBHelper("sqlite", "jdbc:sqlite:" + file, "", "");
		writer.executeNonQuery("CREATE TABLE t(v TEXT)");
		writer.executeNonQuery("INSERT INTO t VALUES ('a')");
		assertEquals(db.executeQueryString("SELECT v FROM t", 1), "a");
		assertTrue(db.isExist("SELECT * FROM t WHERE v = ?", "a"));
		assertEquals(db.getCount("SELECT * FROM t"), 1);
		assertEquals(writer.executeNonQuery("INSERT INTO t VALUES ('b')"), 1);
	}

	/** Job 21: a value found in, and one missing from, a MongoDB collection's field; documents without it are passed over. */
	@Test
	public void findsValueInMongoDocuments() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		// Port 0 lets the OS choose a free port, which is read back through getLocalAddress.
		server.bind("127.0.0.1", 0);
		InetSocketAddress address = server.getLocalAddress();
		try {
			MongoClient client = new MongoClient("127.0.0.1", address.getPort());
			client.getDatabase("db").getCollection("users").insertOne(new Document("other", "x"));
			client.getDatabase("db").getCollection("users").insertOne(new Document("name", "alice123"));
			// The first document lacks the name field, and the client is closed before DBHelper
			// opens its own.
			client.close();
			DBHelper db = new DBHelper();
			// ice12 is only part of alice123, so a substring of the field's value is enough.
			assertTrue(db.isValueExistInDocumemt("127.0.0.1", address.getPort(), "db", "users", "name", "ice12"));
			assertFalse(db.isValueExistInDocumemt("127.0.0.1", address.getPort(), "db", "users", "name", "bob"));
		} finally {
			server.shutdown();
		}
	}
}
