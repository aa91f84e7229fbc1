/*
 * Request with the READ method and no body; callers subclass it for completion.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class ReadRequest extends AbstractRestRequest
{

public ReadRequest(String uri)
{
	super(RestRequest.Method.READ, uri);
}

}
