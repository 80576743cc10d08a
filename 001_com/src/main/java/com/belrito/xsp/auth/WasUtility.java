package com.belrito.xsp.auth;

import com.belrito.util.Base64;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.BwRealmBase;

/**
 * WAS wrapper functions for authenticating and logging in users.
 */
public class WasUtility {
	
	/**
	 * The signature to use for trace messages
	 */
	public static final String SIGNATURE = "WasUtility";

	/**
	 * place holder for return code
	 */
	public enum code {
		AUTH_OK, 
		USER_UNKNOWN, 
		USER_WRONG_PWD, 
		SYSTEM_ERROR;

		public static code lookUpCode (int idx) {
			return values() [idx];
		}
		
		/**
		 * Maps WAS error codes to return codes of this class. If mapping is not
		 * possible, SYSTEM_ERROR is returned.
		 * 
		 * @param wasError
		 *            the WAS error code
		 * @return the mapped error code
		 */
		public static code lookup (final WasProtocolConstants.errorCodes wasError) {
			
			code returnValue = code.SYSTEM_ERROR;

			switch (wasError) {
				case SUCCESS:
					returnValue = code.AUTH_OK;
					break;
				case USER_NOT_FOUND:
					returnValue = code.USER_UNKNOWN;
					break;
				case INVALID_PASSWORD:
					returnValue = code.USER_WRONG_PWD;
					break;
				case PROCESSING_ERROR:
					returnValue = code.SYSTEM_ERROR;
					break;
				default:
					returnValue = code.SYSTEM_ERROR;
					break;
			}

			return returnValue;
		}
	}

	/**
	 * the WAS URL 
	 */
	private String wasUrl;
	
	private int timeoutMillis;
	
	private boolean supportsBasicCredentials;

	/**
	 * Constructor.
	 * 
	 * @param wasUrl
	 *            passed by web app when initializing WasUtility
	 */
	public WasUtility (String wasUrl, int timeoutMillis, boolean supportsBasicCredentials) {
		this.wasUrl = wasUrl;
		this.timeoutMillis = timeoutMillis;
		this.supportsBasicCredentials = supportsBasicCredentials;
	}

	/**
	 * Authenticates and login a user with WAS (sends the WAS .authenticate and
	 * .login requests). Each request may block for up to timeoutMillis.
	 * 
	 * @return authentication enumeration code for error handling
	 * @param logger
	 *            the external logger
	 * @param userId
	 *           the user id
	 * @param password
	 *           the user password
	 */
	public code authenticateAndLoginUser (final String userId, final String password, BwLogger logger) {
		code returnCode = code.SYSTEM_ERROR;

		String msg = null;
		try {
			WASAuthenticationRequest req = new WASAuthenticationRequest(userId, wasUrl, timeoutMillis, logger);
			WASAuthenticationResponse resp = req.sendWaitReply();

			if (resp == null) {
				msg = "No valid response from WAS: " + req.getStatus();
				logger.log (BwLogger.Severity.FATAL, "WasUtility", msg);
				returnCode = code.SYSTEM_ERROR;
			} else if (resp.isError()) {
				msg = "WAS reported authentication error: " + resp.getResponseCode ();
				logger.log (BwLogger.Severity.WARN, "WasUtility", msg);
				returnCode = code.lookup (resp.getResponseCode());
			} else {
				String signedPasswd = signPasswordWithMd5 (password, resp.getNonce());
				
				String basicCredentials = null;
				if (supportsBasicCredentials) {
					basicCredentials = basicCredentials(userId, password);
				}
				
				WASLoginRequest reqLogin = new WASLoginRequest (userId, signedPasswd, basicCredentials, wasUrl, timeoutMillis, logger);
				WASLoginResponse respLogin = reqLogin.sendWaitReply();

				if (respLogin == null) {
					msg = "No valid response from WAS: " + reqLogin.getStatus();
					logger.log (BwLogger.Severity.FATAL, "WasUtility", msg);
					returnCode = code.SYSTEM_ERROR;
				} else if (respLogin.isError()) {
					msg = "WAS reported login error: " + respLogin.getResponseCode();
					logger.log (BwLogger.Severity.WARN, "WasUtility", msg);
					returnCode = code.lookup (respLogin.getResponseCode());
				} else {
					returnCode = code.lookup (respLogin.getResponseCode());
				}
			}
		} catch (Exception e) {
			msg = "Failed";
			logger.log (BwLogger.Severity.WARN, "WasUtility", msg);
			returnCode = code.SYSTEM_ERROR;
		}

		return returnCode;
	}

	/**
	 * Generates an encoded password from a nonce
	 * Performs the following:
	 * - Calculate SHA hash of password
	 * - concatenate nonce from WAS with password hash
	 * - Calculate MD5 hash of concatenated string
	 * 
	 * @param pwd
	 *            the password
	 * @param nonce
	 *            nonce received from the authenticate request
	 * @return encoded string
	 */
	static public String signPasswordWithMd5 (String pwd, String nonce) {
		 String hashedPassword = BwRealmBase.shaEncode(pwd);
		 return BwRealmBase.md5Encode(nonce + ":" + hashedPassword);		
	}
	
	public static String basicCredentials(String userId, String pwd) {
		return Base64.encodeString(userId + ":" + pwd);
	}

}
