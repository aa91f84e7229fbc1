/*
 * Request with the CREATE method and a string body. The JsonObject constructor sends the object's
 * toString text.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.json.JsonObject;

public abstract class CreateRequest extends AbstractRestRequest
{

public CreateRequest(String uri, String data)
{
	super(RestRequest.Method.CREATE, uri, data);
}

public CreateRequest(String uri, JsonObject data)
{
	this(uri, data.toString());
}

}
