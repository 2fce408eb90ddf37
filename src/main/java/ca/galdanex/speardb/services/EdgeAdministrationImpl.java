/*
 * Handles Thrift edge-administration calls using the shared edge state and a dispatch object.
 * registerEdge asks a core dispatch to set up clients for a named edge at an address and port, and
 * ping answers with this site's name. Registration is refused when the dispatch is an edge
 * dispatch.
 */
package ca.galdanex.speardb.services;

import ca.galdanex.speardb.communication.CoreDispatch;
import ca.galdanex.speardb.communication.DispatchInterface;
import ca.galdanex.speardb.communication.EdgeDispatch;
import ca.galdanex.speardb.server.EdgeState;
import ca.galdanex.speardb.thrift.communication.EdgeAdministration;
import ca.galdanex.speardb.thrift.types.SystemError;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeAdministrationImpl implements EdgeAdministration.Iface
{
	private static final Logger log = LoggerFactory.getLogger(EdgeAdministrationImpl.class);
	private final EdgeState state;
	private final DispatchInterface dispatch;
	
	public EdgeAdministrationImpl(EdgeState state, DispatchInterface dispatch)
	{
		this.state = state;
		this.dispatch = dispatch;
	}
	
	@Override
	public void registerEdge(String edge_name, String address, int port) throws SystemError
	{
		//The dispatch must be a core dispatch when calling this method
		if (dispatch instanceof EdgeDispatch)
		{
			throw new SystemError("Edges can't register other edges!");
		}
		// A dispatch that is neither edge nor core fails the cast here, and that
		// ClassCastException also becomes the SystemError below.
		try 
		{
			((CoreDispatch) dispatch).initializeClientsForEdge(edge_name, address, port);
		} catch (Exception ce) {
			// The caught exception's message is dropped; the caller sees only the edge name.
			throw new SystemError("Failed to initialize edge: \"" + edge_name + "\"!");
		}
	}

	@Override
	public String ping() throws TException
	{
		return state.siteName;
	}
	

}
