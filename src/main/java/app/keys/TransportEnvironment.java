package app.keys;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Extends the SDK environment list with the transport-service environments; each entry carries a
 * URL, display name, numeric code and certificate pin.
 */
public class TransportEnvironment extends Environment {

	/**
	 * Codes 1, 2, 3 and 6 must stay unique and within 0..MAX_CODE, or fromCode can no longer reach
	 * them.
	 */
	private static final TransportEnvironment DEMO = new TransportEnvironment(
			"https://demo-transport.service.example/TransportService/", "Demo", 1,
			"sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

	private static final TransportEnvironment TEST = new TransportEnvironment("https://test-transport.service.example/TransportService/",
			"Test", 2, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

	private static final TransportEnvironment DEV = new TransportEnvironment("https://dev-transport.service.example/TransportService/",
			"Dev", 3, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

	private static final TransportEnvironment ACCEPTANCE = new TransportEnvironment(
			"https://acceptance.service.example/TransportService/", "Acceptance", 6,
			"sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

	/**
	 * Lookup order for fromCode and fromDisplayName; both keep the last match, so a duplicate code
	 * or name later in this list wins.
	 */
	public static final List<Environment> ENVIRONMENTS = Collections
			.unmodifiableList(Arrays.asList(PROD, Environment.INTEGRATION, ACCEPTANCE, DEMO, TEST, DEV));

	/**
	 * Upper bound of a valid environment code; fromCode rejects anything outside 0..15 before
	 * searching.
	 */
	private static final int MAX_CODE = 15;

	/**
	 * Public constructor for environments outside the known list; it passes no code, so the super
	 * class decides the code.
	 */
	public TransportEnvironment(String url, String displayName, String pin) {
		super(url, displayName, pin);
	}

	private TransportEnvironment(String url, String displayName, int code, String pin) {
		super(url, displayName, code, pin);
	}

	/**
	 * Returns the known environment matching the code supplied.
	 *
	 * @param code Environment code.
	 * @return Transport environment.
	 */
	public static Environment fromCode(int code) {

		// Code 4 is rejected ahead of the range check so the caller sees the reserved-code message
		// rather than "not found".
		if (code == Environment.CUSTOM_ENVIRONMENT_CODE) {
			throw new IllegalArgumentException(
					"Cannot create an Environment with code 4 since this environment code is reserved for SDK consumer");
		}

		if (code < 0 || code > MAX_CODE) {
			throw new IllegalArgumentException("Environment code must be between 0 and " + MAX_CODE);
		}

		Environment environment = null;

		// Scans the whole list without stopping early, so the last matching entry is returned.
		for (Environment env : ENVIRONMENTS) {
			if (env.code() == code) {
				environment = env;
			}
		}

		// A code in range but not in ENVIRONMENTS, e.g. 5, ends up here.
		if (environment == null) {
			throw new IllegalArgumentException("No environment found with code: " + code);
		}

		return environment;
	}

	/**
	 * @param displayName the name of Transport environment
	 * @return Transport environment or None if not found
	 */
	public static Environment fromDisplayName(String displayName) {
		// Starts from NONE, so an unknown or null name gives NONE rather than null or an
		// exception.
		Environment environment = Environment.NONE;

		for (Environment env : ENVIRONMENTS) {
			// Exact, case-sensitive match: "demo" does not find "Demo".
			if (env.displayName().equals(displayName)) {
				environment = env;
			}
		}

		return environment;
	}

	/**
	 * Check whether a Transport environment code is matching. If it's not matching the supplied Environment a
	 * ApiException will be thrown with a internal error code equal to UNKNOWN_INVITATION_CODE.
	 *
	 * @param code        the code to check
	 * @param environment the environment to check
	 * @throws ApiException if the code does not match the provided environment
	 */
	public static void checkCode(int code, Environment environment) throws ApiException {
		if (code != environment.code()) {
			throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
		}
	}

	/**
	 * Check whether a Transport environment is matching the personalized endpoint. If the endpoint is personalized but
	 * its environment code is not matching the supplied Environment a ApiException will be thrown with a internal error
	 * code equal to UNKNOWN_INVITATION_CODE.
	 *
	 * @param environment the environment to check
	 * @param endpointInfo the endpoint to check for environment code
	 * @throws ApiException if the code does not match the provided personalized endpoint
	 */
	public static void checkPersonalized(Environment environment, EndpointInfo endpointInfo) throws ApiException {
		// A non-personalized endpoint always passes; only a personalized one has its environment
		// code compared.
		if (endpointInfo.isPersonalized() && endpointInfo.getServerVersion() != environment.code()) {
			throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
		}
	}

	/**
	 * Check whether an invitation code belongs to a TransportEnvironment. If it's not matching the supplied Environment
	 * a ApiException will be thrown with a internal error code equal to UNKNOWN_INVITATION_CODE.
	 *
	 * @param environment    the environment to check
	 * @param invitationCode the encoded invitation
	 * @throws ApiException if the invitation code does not match the provided environment
	 */
	public static void checkInvitationCode(Environment environment, String invitationCode) throws ApiException {
		checkCode(InvitationCode.environmentFromCode(invitationCode), environment);
	}

	/**
	 * @param invitationCode Encoded invitation from which the environment is extracted.
	 * @return The environment.
	 * @throws ApiException Environment not available from the invitation code.
	 */
	public static Environment fromInvitationCode(String invitationCode) throws ApiException {
		try {
			// Range, reserved-code and not-found errors from fromCode all become
			// UNKNOWN_INVITATION_CODE.
			return fromCode(InvitationCode.environmentFromCode(invitationCode));
		} catch (IllegalArgumentException e) {
			throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
		}
	}
}
