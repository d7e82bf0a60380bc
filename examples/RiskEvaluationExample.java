/*
 * Runs one login through the risk API in order: evaluate the risk, post the secondary
 * authentication's result, list the user's associations, then optionally delete one. The factory
 * is initialized before the API is fetched and released at the end.
 */
import com.quateren.riskfortAPI.DeviceContext;
import com.quateren.riskfortAPI.ListAssociationResponse;
import com.quateren.riskfortAPI.PostEvaluateResponse;
import com.quateren.riskfortAPI.RiskAssessment;
import com.quateren.riskfortAPI.RiskException;
import com.quateren.riskfortAPI.RiskFactory;
import com.quateren.riskfortAPI.RiskXActionAPI;
import com.quateren.riskfortAPI.UserContext;
import com.quateren.riskfortAPI.UserDeviceAssociation;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Evaluates a login, posts the secondary authentication's result, lists the user's associations and
 * deletes one when asked.
 *
 * Arguments: user secondary-authentication-passed(true|false) [device ID, or -] [association to delete]
 * The settings are the default resource, or the properties file named by -Driskfort.config=FILE.
 */
public class RiskEvaluationExample {

	public static void main(String[] args) throws Exception {
		String config = System.getProperty("riskfort.config");
		if (config == null) {
			// The cast picks the String overload of initialize, which a bare null would leave
			// ambiguous against the Properties one.
			RiskFactory.initialize((String) null);
		} else {
			Properties settings = new Properties();
			try (Reader reader = new FileReader(config)) {
				settings.load(reader);
			}
			RiskFactory.initialize(settings);
		}
		// Initialization sits outside this try, so release runs only once it has succeeded, and
		// then runs even when a later call throws, a missing argument included.
		try {
			RiskXActionAPI api = RiskFactory.getRiskXActionAPI();
			UserContext user = new UserContext();
			user.setUserId(args[0]);
			DeviceContext device = new DeviceContext();
			// A "-" skips the device ID while still letting a fourth argument name an association
			// to delete.
			if (args.length > 2 && !"-".equals(args[2])) {
				device.setDeviceID(DeviceContext.HTTP_COOKIE, args[2]);
			}

			RiskAssessment risk = api.evaluateRisk("example", device, null, user, null, null);
			System.out.println("evaluateRisk: advice=" + risk.getRiskAdvice() + " score=" + risk.getRiskScore()
					+ " deviceID=" + risk.getOutputDeviceId() + " rule=" + risk.getMatchedRuleMnemonic());

			// Any second argument other than a case-insensitive "true" counts as failed; user
			// "alice" gives the association name "alice-device".
			PostEvaluateResponse post = api.postEvaluate("example", risk, Boolean.parseBoolean(args[1]),
					args[0] + "-device", null);
			System.out.println("postEvaluate: allowed=" + post.isAllowAdvised());

			// A listing failure is only printed, so the optional delete below still runs.
			try {
				ListAssociationResponse list = api.listAssociations("example", user);
				for (UserDeviceAssociation association : list.getAllAssociations()) {
					System.out.println("association: name=" + association.getAssociationName() + " deviceID="
							+ association.getDeviceID().getValue() + " created=" + association.getCreationDate()
							+ " status=" + association.getStatus());
				}
			} catch (RiskException e) {
				System.out.println("listAssociations: none (" + e.getResponseCode() + ")");
			}

			if (args.length > 3) {
				api.deleteAssociation("example", user, args[3]);
				System.out.println("deleteAssociation: deleted " + args[3]);
			}
		} finally {
			RiskFactory.release();
		}
	}
}
