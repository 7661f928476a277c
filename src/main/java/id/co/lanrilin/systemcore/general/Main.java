/*
 * Starts the service: loads the configuration, prints a banner, and for non-adapter instances
 * opens the database pools listed in a configuration database. It then starts the server thread
 * and the memory monitor and reports the listening ports. A --version argument only reports the
 * version and returns. Configuration must be loaded first, because the instance type, database
 * settings and port list are all read from SystemConfig. The shutdown hook is registered last.
 */
package id.co.lanrilin.systemcore.general;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import id.co.lanrilin.common.communication.SocketType;
import id.co.lanrilin.common.database.DB;
import id.co.lanrilin.common.database.DBConnectionPools;
import id.co.lanrilin.common.database.DBType;
import id.co.lanrilin.common.date.SystemDate;
import id.co.lanrilin.common.etc.ClassVersion;
import id.co.lanrilin.common.etc.VersionChecker;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.version.SystemVersion;
import id.co.lanrilin.systemcore.isocore.SystemShutdownHookThread;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class Main {
	
	public static final String cRevisionNumber = "$Revision: 4993 $";
	
	/**
	 * Registered as a JVM shutdown hook at the end of main.
	 */
	public static final SystemShutdownHookThread mShutdownHookThread = new SystemShutdownHookThread();
	
	public static void main(String args[]){
		if (args != null){
			if (Arrays.asList(args).contains("--version")){
				VersionChecker.checkVersion(Main.class);
				return;
			}
			// From here on, error output, including stack traces, goes to standard output.
			System.setErr(System.out);
			// At least one argument is required. With none, only an error is printed and nothing
			// starts, but the shutdown hook is still registered below.
			if (args.length >= 1){
				SystemConfig.getSingleton();				
				try{
					Thread.sleep(500);
				}
				catch (InterruptedException ex){}
				
				ClassVersion tMainClassVersion = VersionChecker.getJarLastVersion(Main.class);
				
				String tInstanceType = "";
				// The first matching role wins. If no role matches, the banner shows an empty
				// type.
				if (Server.isSwitcher()) {
					tInstanceType = "Switching";
				} else if (Server.isGateway()) {
					tInstanceType = "Gateway";
				} else if (Server.isAdapter()) {
					tInstanceType = "Adapter";
				}
				
				System.out.println("---------------------------------------------------------------");
				// The build shows Unknown when no jar version can be found for Main.
				System.out.println("Transaction "+tInstanceType+" Service v"+SystemVersion.getVersion()+" build "+(tMainClassVersion==null?"Unknown":tMainClassVersion.getVersionNumber()));
				System.out.println("Developed by Example Software Co, 2008-"+SystemDate.getDateInFormat("yyyy"));
				System.out.println("Registered to "+Server.getRegisteredText());
				System.out.println("---------------------------------------------------------------\n");
				System.out.println("Finished reading configuration file "+Server.cSystemNameSpace+".xml");
				
				try{
					// Adapters skip the database step. A database connection failure is not fatal,
					// and the server starts without pools. Any other exception, such as a
					// malformed PostgreSQL string, exits with status 1.
					if (!Server.isAdapter()){
						System.out.println("Loading configuration from database...");
						loadConfigFromDB(SystemConfig.getNameSpace(Server.cSystemNameSpace).getStringParameter(Server.cConfigDBType),SystemConfig.getNameSpace(Server.cSystemNameSpace).getStringParameter(Server.cConfigDB));
					}
				}
				catch (SQLException e){
					System.out.println("Cannot connect to database(s), starting server with no database connection.\n");
					e.printStackTrace(System.out);
				}catch(Exception e)
				{
					System.out.println("Invalid configuration file, closing application.");
					e.printStackTrace(System.out);
					System.exit(1);
				}
				
				System.out.println("Finished configuring server.");
				Server server = new Server();					
				server.start();
				
				CoreMemoryMonitor.getInstance().start();

				String tCurrentTime = SystemDate.getDateInFormat("yyyy-MM-dd HH:mm:ss");
				System.out.println("Server listening to all interface(s) at port(s): \n"+getPortListened());
				System.out.println("Server ready at ["+tCurrentTime+"]");
				// Stores the same timestamp that was printed as the ready time in the monitoring
				// namespace.
				SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).setParameter(Server.cStartTimeKey, tCurrentTime);
			}
			else{
				System.out.println("ERROR : execute with config file name as an argument");
			}
		}
		Runtime.getRuntime().addShutdownHook(mShutdownHookThread);
	}
	
	/**
	 * Opens one connection to the configuration database, reads the module database table, and
	 * adds a pool for each row whose key is listed under the loaded-key parameter. A null type
	 * means there is no configuration database, and the method returns at once.
	 */
	private static void loadConfigFromDB(String p_ConfigDBType, String p_ConfigDB) throws SQLException, Exception
	{
		// check if configuration DB Type and source is required by the module. 
		if(p_ConfigDBType == null)
		{
			System.out.println("No database loaded.");
			return;
		}
		Connection t_Connection = null; 
		
		DataSource tDataSource = null;
		// The type matches case-insensitively. Any other type leaves tDataSource null, so
		// setLoginTimeout throws and main exits as it does for an invalid configuration.
		if (p_ConfigDBType.equalsIgnoreCase("oracle"))
		{			
			tDataSource = new OracleDataSource();
			((OracleDataSource) tDataSource).setURL(p_ConfigDB);
		}
    else if(p_ConfigDBType.equalsIgnoreCase("mysql"))
    {
      tDataSource = new MysqlConnectionPoolDataSource();
      ((MysqlConnectionPoolDataSource) tDataSource).setURL(p_ConfigDB);
		}
    else if(p_ConfigDBType.equalsIgnoreCase("postgresql"))
    {
    	tDataSource = new PGSimpleDataSource();
    	// The PostgreSQL string is a list of key=value pairs separated by semicolons, each split
    	// at its first '=' so a value may itself contain '='. For example,
    	// "serverAddress=db1;serverPort=5432" gives server db1 and port 5432. A part without '=',
    	// or a missing serverPort, throws, and main treats that as an invalid configuration.
    	String[] tParse = p_ConfigDB.split("[\\;]");
    	//configuration value, used to differentiate between the configuration variable key and value
    	HashMap<String, String> tConfiguration = new HashMap<String, String>();    	
    	for(int i = 0; i < tParse.length; i++)
    	{
    		tConfiguration.put(tParse[i].substring(0, tParse[i].indexOf('=')), tParse[i].substring(tParse[i].indexOf('=') + 1));
    	}
    	((PGSimpleDataSource) tDataSource).setServerName(tConfiguration.get("serverAddress"));
    	((PGSimpleDataSource) tDataSource).setDatabaseName(tConfiguration.get("databaseName"));
    	((PGSimpleDataSource) tDataSource).setUser(tConfiguration.get("user"));
    	((PGSimpleDataSource) tDataSource).setPassword(tConfiguration.get("password"));
    	((PGSimpleDataSource) tDataSource).setPortNumber(Integer.parseInt(tConfiguration.get("serverPort")));
		}
			
			// The login timeout is in seconds, so a connection attempt gives up after 10 seconds.
			tDataSource.setLoginTimeout(10);
			
			t_Connection = tDataSource.getConnection();
			
			// The finally block closes the connection, and with it its statement and result set,
			// when the query or a pool throws.
			try {
			if (t_Connection != null)
			{
				
				Statement t_Statement = t_Connection.createStatement();
			
				if (t_Statement != null)
				{
					// The key column name comes from configuration and defaults to CDC_SMC_KEY.
					String tTableKey = SystemConfig.getNameSpace(Server.cSystemNameSpace).getStringParameter(Server.cKeyTableDBKey,"CDC_SMC_KEY");
					
					String tQueryString = ""; 
					
					if (p_ConfigDBType.equalsIgnoreCase("postgresql")) {
						// PostgreSQL folds unquoted names to lower case, so the names are quoted
						// to keep their upper-case spelling.
						tQueryString = "SELECT \""+tTableKey+"\", \"CDC_SMC_CONNSTRING\", \"CDC_SMC_DBTYPE\", \"CDC_SMC_MAXCONN\", \"CDC_SMC_REGISTERED\" FROM \"CDCCORE_SVC_MODULE_DB_CONFIG\" ORDER BY \""+tTableKey+"\" ASC";	
					} else {
						tQueryString = "SELECT "+tTableKey+", CDC_SMC_CONNSTRING, CDC_SMC_DBTYPE, CDC_SMC_MAXCONN, CDC_SMC_REGISTERED FROM CDCCORE_SVC_MODULE_DB_CONFIG ORDER BY "+tTableKey+" ASC";
					}
					
					// Renames every name preceded by a space or a quote, e.g. " CDC_SMC_MAXCONN" becomes
					// " CSC_SMC_MAXCONN". The table key changes only if it starts with CDC.
					if (Server.isSwitcher()) tQueryString = tQueryString.replaceAll("([ \"])CDC", "$1CSC");
					
					ResultSet t_Result = t_Statement.executeQuery(tQueryString);
				
					if (t_Result != null)
					{
						String t_Key, t_ConnString, t_Registered = null;
						int t_DBType, t_MaxConn = 1;
					
						// Rows come back in key order, so pools are added and announced in that
						// order.
						while (t_Result.next())
						{
							t_Key = t_Result.getString(1);
							t_ConnString = t_Result.getString(2);
							t_DBType = t_Result.getInt(3);
							t_MaxConn = t_Result.getInt(4);
							t_Registered = t_Result.getString(5);
							
							// Keys that are not in the loaded list are skipped, so the table can
							// describe databases that this instance does not open.
							if (SystemConfig.getNameSpace(Server.cSystemNameSpace).getArrayParameter(Server.cLoadedKey).contains(t_Key)){
								System.out.println("Adding "+t_Key+" to database connection pool with "+t_MaxConn+" connection(s)... ");
								// t_DBType is a numeric code mapped to a DBType, and t_MaxConn is
								// the pool size shown in the message above.
								DBConnectionPools.getInstance().addDB(t_Key,
									DB.createInstance(t_Key, DBType.parseCode(t_DBType), t_ConnString, t_MaxConn));
							}
						}
					
						t_Result.close();
					}
				
					t_Statement.close();
				}
			}
			} finally {
				if (t_Connection != null) t_Connection.close();
			}
	}
	/**
	 * Builds the port report: one line per socket type, in enum order, listing each configured
	 * port whose type matches. For example, a type with ports 8000 and 8001 gives its lower-case
	 * name followed by ": [8000] [8001] ". Types with no port are left out, and the result is
	 * empty when no ports are configured.
	 */
	private static String getPortListened()
	{
		ArrayList<Object> tConfigSocketPortList = SystemConfig.getNameSpace("connection-config").getArrayParameter("connection/port");
		ArrayList<Object> tConfigSocketTypeList = SystemConfig.getNameSpace("connection-config").getArrayParameter("connection/socket-type");
		
		String tSocketListened = "";
		String tStringReturned = "";
		
		for(SocketType tSocketType : SocketType.values())
		{
			boolean tIsExist = false;
			
			tSocketListened = tSocketType.toString().toLowerCase()+": ";
			
			// The port and socket-type lists are parallel and read by the same index, so the type
			// list must be at least as long as the port list.
			for(int i=0; i<tConfigSocketPortList.size();i++)	
			{
				// cut down everything after | delimiter
				String tSearchedString = (String) tConfigSocketTypeList.get(i);
				if (tSearchedString.contains("|")){
					tSearchedString = tSearchedString.substring(0,tSearchedString.indexOf("|"));
				}
				
				// The comparison ignores case, so a configured "x|extra" still matches the enum
				// type X.
				if(tSocketType.toString().equalsIgnoreCase(tSearchedString))
				{
				  tIsExist = true;
				  
				  tSocketListened +="["+tConfigSocketPortList.get(i)+"] ";
				}			
			}
			
			tSocketListened += "\n";			
			if(tIsExist)
			    tStringReturned += tSocketListened;
		}
		
		return tStringReturned;
	}

}
