/*
 * Turns a Properties object into fixed server settings. The server type and the serialization type
 * are chosen by matching exact lowercase strings, and fall back to SELECTOR and COMPACT. Each
 * numeric setting goes through parseInt, which uses a default when the property is missing or is
 * not an integer. Some defaults are read from fields set earlier, so the order of assignments in
 * the constructor matters. toString prints only the settings that apply to the chosen server type
 * and to whether this server is the core.
 */
package ca.galdanex.speardb.utils;

import java.util.Properties;
import java.util.UUID;

public class Configuration {

    public static enum ServerType {
        HSHA, NONBLOCKING, THREADPOOL, SELECTOR
    }
    
    public static enum SerializationType {
        BINARY, COMPACT, JSON
    }
    
	public final String serverName;
	public final ServerType serverType;
    public final SerializationType serializationType;
	public final int hshaNumWorkerThreads;
	public final int threadpoolMinWorkerThreads;
	public final int threadpoolMaxWorkerThreads;
	public final int selectorSelectorThreads;
	public final int selectorWorkerThreads;
	public final boolean isCore;
	public final String localAddress;
	public final int localPort;
	public final String coreAddress;
	public final int corePort;
	public final int commClients;
	public final int asyncCommClients;
	public final int propagationClients;
	
	/**
	 * Any parse failure keeps def, so a missing property (a null string), "abc", or " 12" with
	 * surrounding spaces all give the default, since Integer.parseInt neither trims nor accepts
	 * null.
	 */
	private int parseInt(String str, int def) {
		try {
			def=Integer.parseInt(str);
		} catch(Exception e) {}
		return def;
	}
	
	public Configuration(Properties config) {
	    String serverTypeStr=config.getProperty("server_type");
	    // The match is case-sensitive, so "HSHA", a typo, or a missing property all select
	    // SELECTOR.
	    if("hsha".equals(serverTypeStr)) {
	        this.serverType=ServerType.HSHA;
	    } else if("nonblocking".equals(serverTypeStr)) {
	        this.serverType=ServerType.NONBLOCKING;
	    } else if("threadpool".equals(serverTypeStr)) {
            this.serverType=ServerType.THREADPOOL;
        } else {
            this.serverType=ServerType.SELECTOR;
        }
	    
	    String serializationTypeStr=config.getProperty("serialization_type");
        if("binary".equals(serializationTypeStr)) {
            this.serializationType=SerializationType.BINARY;
        } else if("json".equals(serializationTypeStr)) {
            this.serializationType=SerializationType.JSON;
        } else {
            //Compact is the default binary protocol
            this.serializationType=SerializationType.COMPACT;
        }
        
	    // A missing server_name becomes a random UUID string, so an unnamed server gets a
	    // different name on each start.
	    this.serverName=config.getOrDefault("server_name", UUID.randomUUID()).toString();
	    this.hshaNumWorkerThreads=parseInt(config.getProperty("hsha_num_worker_threads"), 10);
	    this.threadpoolMinWorkerThreads=parseInt(config.getProperty("threadpool_min_worker_threads"), 5);
	    this.threadpoolMaxWorkerThreads=parseInt(config.getProperty("threadpool_max_worker_threads"), 15);
	    this.selectorSelectorThreads=parseInt(config.getProperty("selector_selector_threads"), 4);
	    this.selectorWorkerThreads=parseInt(config.getProperty("selector_worker_threads"), 10);
	    // Only the exact string "true" enables core mode; "TRUE", "yes" or an absent property
	    // leave it false.
	    this.isCore="true".equals(config.getProperty("is_core"));
	    this.localAddress=config.getOrDefault("local_address", "localhost").toString();
	    this.localPort=parseInt(config.getProperty("local_port"), 7327);
	    this.coreAddress=config.getOrDefault("core_address", "localhost").toString();
	    // This must come after localPort: with no core_port set, corePort copies localPort, for
	    // example 7327 when neither property is given.
	    this.corePort=parseInt(config.getProperty("core_port"), localPort);
	    this.commClients=parseInt(config.getProperty("comm_clients"), 10);
	    this.asyncCommClients=parseInt(config.getProperty("async_comm_clients"), 4);
	    // This must come after isCore: the default is 10 propagation clients on the core and 4
	    // elsewhere.
	    this.propagationClients=parseInt(config.getProperty("propagation_clients"), isCore ? 10 : 4);
	}
	
	@Override
	public String toString() {
	    StringBuilder result=new StringBuilder();
	    result.append("serverName = ").append(serverName).append('\n');
	    result.append("serverType = ").append(serverType.toString()).append('\n');
	    // NONBLOCKING has no thread settings of its own, so the default case appends nothing.
	    switch(serverType) {
        case HSHA:
            result.append("    hshaNumWorkerThreads = ").append(hshaNumWorkerThreads).append('\n');
            break;
        case SELECTOR:
            result.append("    selectorSelectorThreads = ").append(selectorSelectorThreads).append('\n');
            result.append("    selectorWorkerThreads = ").append(selectorWorkerThreads).append('\n');
            break;
        case THREADPOOL:
            result.append("    threadpoolMinWorkerThreads = ").append(threadpoolMinWorkerThreads).append('\n');
            result.append("    threadpoolMaxWorkerThreads = ").append(threadpoolMaxWorkerThreads).append('\n');
            break;
        default:
            //No-op
	    }
        result.append("serializationType = ").append(serializationType.toString()).append('\n');
	    result.append("isCore = ").append(isCore).append('\n');
	    result.append("localAddress = ").append(localAddress).append('\n');
	    result.append("localPort = ").append(localPort).append('\n');
	    // The core address and port are printed only when this server is not the core.
	    if(!isCore) {
	        result.append("coreAddress = ").append(coreAddress).append('\n');
	        result.append("corePort = ").append(corePort).append('\n');
	    }
	    result.append("commClients = ").append(commClients).append('\n');
	    if(!isCore) {
	        result.append("asyncCommClients = ").append(asyncCommClients).append('\n');
	    }
	    // This last line has no trailing newline, unlike every line before it.
	    result.append("propagationClients = ").append(propagationClients);
	    return result.toString();
	}
}
