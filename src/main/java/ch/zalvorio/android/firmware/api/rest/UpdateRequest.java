/*
 * Request with the UPDATE method and a string body; JsonTransfer sends it as a PUT packet.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class UpdateRequest extends AbstractRestRequest
{

public UpdateRequest(String uri, String data)
{
	super(RestRequest.Method.UPDATE, uri, data);
}

}
