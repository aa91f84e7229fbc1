/*
 * Request with the PATCH method and a string body; RestClientJsonTransfer finishes PATCH as
 * UNAVAILABLE.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class PatchRequest extends AbstractRestRequest
{

public PatchRequest(String uri, String data)
{
	super(RestRequest.Method.PATCH, uri, data);
}

}
