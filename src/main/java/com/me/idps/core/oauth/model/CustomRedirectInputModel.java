/*
 * Jackson-bound input holding a server name read from the JSON key "server_name"; unknown keys are
 * ignored on input, and a null name is left out on output.
 */
package com.me.idps.core.oauth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomRedirectInputModel {

	@JsonProperty("server_name")
	private String customServerName;

	public String getCustomServerName() {
		return customServerName;
	}

	public void setCustomServerName(String customServerName) {
		this.customServerName = customServerName;
	}

}
