/*
 * Holds a JSON object together with the character length of its toString form.
 */
package com.midador.languagematcher;

import org.json.JSONObject;

class JsonPayload {
	JSONObject json;
	int length;
}
