/*
 * Checks the device signature DeviceContext builds from a fingerprint, headers and extra
 * information, and that it is empty when none of them is usable.
 */
package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeviceContextTest {

	@Test
	void signatureHoldsTheFingerprintAndTheHeadersWithDefaultsForWhatIsMissing() {
		DeviceContext device = new DeviceContext();
		// Only platform and width are given, so appName should come out as "NA" and height as 768,
		// and extraInfo is left out because it is null.
		device.buildDeviceSignature("{\"navigator\":{\"platform\":\"Linux x86_64\"},\"screen\":{\"width\":1920}}",
				Collections.singletonMap("User-Agent", "Firefox/128.0"), null);

		JSONObject signature = new JSONObject(device.getDeviceSignature());
		assertEquals("Linux x86_64", signature.getJSONObject("navigator").getString("platform"));
		assertEquals("NA", signature.getJSONObject("navigator").getString("appName"));
		assertEquals(1920, signature.getJSONObject("screen").getInt("width"));
		assertEquals(768, signature.getJSONObject("screen").getInt("height"));
		assertEquals("Firefox/128.0", signature.getJSONObject("httpHeaders").getString("User-Agent"));
		assertFalse(signature.has("extraInfo"));
	}

	@Test
	void withNothingUsableTheSignatureIsEmpty() {
		DeviceContext device = new DeviceContext();
		device.buildDeviceSignature(null, null, null);
		assertEquals("", device.getDeviceSignature());

		Map none = Collections.emptyMap();
		// Text that is not JSON, with empty maps, also counts as nothing usable.
		device.buildDeviceSignature("not a fingerprint", none, none);
		assertEquals("", device.getDeviceSignature());
	}
}
