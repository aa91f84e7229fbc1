/*
 * Request with the DELETE method, a uri and no body; callers subclass it to handle completion.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class DeleteRequest extends AbstractRestRequest
{

public DeleteRequest(String uri)
{
	super(RestRequest.Method.DELETE, uri);
}

}
