package com.jalnevo.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.jalnevo.R;
import com.jalnevo.ThetaApplication;
import com.jalnevo.ThetaBaseActivity;
import com.jalnevo.api.entity.AccessTokenInCredential;
import com.jalnevo.api.entity.CreatePostResult;
import com.jalnevo.api.entity.Credentials;
import com.jalnevo.api.entity.EditMedia;
import com.jalnevo.api.entity.InitiateSphericalphotoUploadResult;
import com.jalnevo.api.entity.PostUsersBody;
import com.jalnevo.api.entity.Update;
import com.jalnevo.api.entity.UserSession;
import com.jalnevo.api.util.Signature;
import com.jalnevo.api.util.TwitterUtil;
import com.jalnevo.entity.News;
import com.jalnevo.util.RSSUtil;
import com.jalnevo.util.WifiController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.xmlpull.v1.XmlPullParserException;

import twitter4j.auth.AccessToken;

public class ThetaApiConnector {
	private static final String PROPERTY_LINE_SEPARATOR = "line.separator";

	private static final String CHARSET_UTF8 = "UTF-8";

	private static final List<String> API_HOST_INTEGRATION = Collections
			.unmodifiableList(Arrays.asList("api.test.example",
					"api.test1.test.example", "api.test2.test.example",
					"api.test3.test.example", "api.test4.test.example"));

	private static String getApiUrl() {
		ThetaApplication app = ThetaApplication.getInstance();
		return app.getString(R.string.server_protocol)
				+ app.getString(R.string.server_apihost);
	}

	private static String getTopicsUrl() {
		ThetaApplication app = ThetaApplication.getInstance();
		return app.getString(R.string.server_protocol)
				+ app.getString(R.string.server_topicshost);
	}

	private static String getWebUrl() {
		ThetaApplication app = ThetaApplication.getInstance();
		return app.getString(R.string.server_protocol)
				+ app.getString(R.string.server_webhost);
	}

	private static String getParamUtm() {
		return ThetaApplication.getInstance().getString(
				R.string.param_utm_source_and_medium_android);

	}

	private static String getUpdateUrl() {
		return ThetaApplication.getInstance().getString(
				R.string.update_app_serverurl);
	}

	private static final String URI_API_SCHEME = "https";
	private static final String URI_ACCESS_TOKEN = "/access_token";
	private static final String URI_SPHERICALPHOTOS = "/sphericalphotos";
	private static final String URI_POSTS = "/posts";
	private static final String URI_USER_SESSION = "/user/session";
	private static final String URI_SIGN_IN = "/sign_in";
	private static final String URI_SIGN_UP = "/users";
	public static final String WITH_FACEBOOK = "facebook";

	public static final String CALLBACK_PARAM_STATUS_CODE = "status_code";
	public static final String CALLBACK_PARAM_ERROR_CODE = "error_code";
	public static final String CALLBACK_PARAM_SNS_TOKEN_EXPIRES_DATE = "sns_token_expires_date";

	private static final String PARAM_CALLBACK_URL = "callback_url";
	private static final String PARAM_SESSION_ID = "session_id";
	private static final String PARAM_WITH = "with";
	private static final String PARAM_TWITTER_LOGIN_BUTTON_URL = "twitter_login_button_url";

	private static final String HEADER_HOST = "Host";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_ACCEPT = "Accept";
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String HEADER_USER_AGENT = "User-Agent";

	private static final String HEADER_X_AUTH_SERVICE_PROVIDER = "http://twitter.com/";

	private static final String HEADERVALUE_CONTENT_TYPE_JSON_UTF8 = "application/json; charset=utf-8";
	private static final String HEADERVALUE_ACCEPT_APPLICATION_JSON = "application/json";
	private static final String HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT = "OAuthToken facebook:%s";
	private static final String HEADERVALUE_WEIBO_ACCESS_TOKEN_AUTHORIZATION_FORMAT = "OAuthToken weibo:%s";


	private static final String HEADERVALUE_USER_AGENT = "THETA for Android ";

	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String METHOD_GET = "GET";

	private static final String SECURITY_PROTOCOL = "TLS";

	private static final String BODY_FIELD_EDIT_MEDIA = "edit-media";
	private static final String BODY_FIELD_EQUIRECTANGULAR = "equirectangular";
	private static final String BODY_FIELD_URI = "uri";
	private static final String BODY_FIELD_REQUIRED = "required";
	private static final String BODY_FIELD_METADATA = "metadata";
	private static final String BODY_FIELD_SESSION_TOKEN = "session_token";
	private static final String BODY_FIELD_CREDENTIALS = "credentials";
	private static final String BODY_FIELD_ACCESS_KEY_ID = "access_key_id";
	private static final String BODY_FIELD_SECRET_ACCESS_KEY = "secret_access_key";
	private static final String BODY_FIELD_EXPIRATION = "expiration";
	private static final String BODY_FIELD_EDIT = "edit";
	private static final String BODY_FIELD_SPHERE_ID = "sphere_id";
	private static final String BODY_FIELD_NOTE = "note";
	private static final String BODY_FIELD_PRIVACY = "privacy";
	private static final String BODY_FIELD_SPHERE_URI = "sphere_uri";
	private static final String BODY_FIELD_THUMBNAIL_URI = "thumbnail_uri";
	private static final String BODY_FIELD_SESSION_ID = "session_id";
	private static final String BODY_FIELD_NONCE = "nonce";
	private static final String BODY_FIELD_CODE = "code";
	private static final String BODY_FIELD_ERROR = "error";
	private static final String BODY_FIELD_EXPIRES_DATE = "expires_date";
	private static final String BODY_FIELD_ID = "id";
	private static final String BODY_FIELD_SOURCE = "source";

	private static final Map<String, String> EMPTY_HEADERS = Collections
			.emptyMap();

	public static void signUp(String accessToken, String displayName)
			throws ThetaApiException {
		HttpsURLConnection conn = null;

		Map<String, String> header = new HashMap<String, String>();
		try {
			URL url = new URL(getApiUrl() + URI_SIGN_UP + getParamUtm());
			header.put(HEADER_HOST, url.getHost());
			header.put(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
			header.put(
					HEADER_AUTHORIZATION,
					String.format(
							HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT,
							accessToken));

			conn = httpConnect(METHOD_POST, header, url);
			String bodyData = JSON.encode(new PostUsersBody(displayName, Locale
					.getDefault().toString(), TimeZone.getDefault().getID()));

			conn.setDoOutput(true);
			conn.connect();

			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(bodyData);
			ps.close();

			int status = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status
					&& HttpURLConnection.HTTP_CREATED != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static Update getUpdate() throws ThetaApiException {
		HttpsURLConnection conn = null;

		try {
			URL url = new URL(getUpdateUrl());

			conn = (HttpsURLConnection) url.openConnection();
			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}
			
			conn.setRequestMethod(METHOD_GET);
			setUserAgent(conn);
			conn.setRequestProperty(HEADER_HOST, url.getHost());
			

			conn.connect();
			int status = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			Update update = JSON.decode(conn.getInputStream(), Update.class);

			return update;

		} catch (MalformedURLException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyManagementException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getNewsUrl(Context context) {
		return getTopicsUrl()
				+ context.getString(R.string.uri_theta_news_url);
	}

	public static void signUp(AccessToken accessToken, String displayName)
			throws ThetaApiException {
		HttpsURLConnection conn = null;

		Map<String, String> header = new HashMap<String, String>();
		try {
			URL url = new URL(getApiUrl() + URI_SIGN_UP + getParamUtm());
			header.put(HEADER_HOST, url.getHost());
			header.put(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
			header.put("X-Auth-Service-Provider",
					HEADER_X_AUTH_SERVICE_PROVIDER);
			ThetaApplication application = ThetaApplication.getInstance();
			String header_x_verify_credentials_authorization = TwitterUtil
					.createOAuthEchoHeader(
							application
									.getString(R.string.twitter_consumer_key),
							application
									.getString(R.string.twitter_consumer_secret),
							accessToken.getToken(), accessToken.getTokenSecret());
			header.put("X-Verify-Credentials-Authorization",
					header_x_verify_credentials_authorization);

			conn = ThetaApiConnector.httpConnect(METHOD_POST, header, url);
			String bodyData = JSON.encode(new PostUsersBody(displayName, Locale
					.getDefault().toString(), TimeZone.getDefault().getID()));

			conn.setDoOutput(true);
			conn.connect();

			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(bodyData);
			ps.close();

			int status = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status
					&& HttpURLConnection.HTTP_CREATED != status) {
				ThetaApiConnector
						.throwThetaApiException(status, conn.getErrorStream());
			}
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static void signUp(
			com.jalnevo.weibo4j.http.AccessToken accessToken, String displayName)
			throws ThetaApiException {
		HttpsURLConnection conn = null;

		Map<String, String> header = new HashMap<String, String>();
		try {
			URL url = new URL(getApiUrl() + URI_SIGN_UP + getParamUtm());
			header.put(HEADER_HOST, url.getHost());
			header.put(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
			header.put(
					HEADER_AUTHORIZATION,
					String.format(
							HEADERVALUE_WEIBO_ACCESS_TOKEN_AUTHORIZATION_FORMAT,
							accessToken.getAccessToken()));

			conn = httpConnect(METHOD_POST, header, url);
			String bodyData = JSON.encode(new PostUsersBody(displayName, Locale
					.getDefault().toString(), TimeZone.getDefault().getID()));

			conn.setDoOutput(true);
			conn.connect();

			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(bodyData);
			ps.close();

			int status = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status
					&& HttpURLConnection.HTTP_CREATED != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}
	

	public static UserSession getUserSession() throws ThetaApiException {
		HttpsURLConnection conn = null;

		try {

			URL url = new URL(getApiUrl() + URI_USER_SESSION);
			conn = (HttpsURLConnection) url.openConnection();
			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}

			conn.setRequestMethod(METHOD_GET);

			setUserAgent(conn);

			conn.setRequestProperty(HEADER_HOST, url.getHost());

			conn.connect();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			Map<String, String> map = JSON.decode(conn.getInputStream());

			UserSession userSession = new UserSession();
			userSession.setSessionId(map.get(BODY_FIELD_SESSION_ID));
			userSession.setNonce(map.get(BODY_FIELD_NONCE));
			return userSession;
		} catch (MalformedURLException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyManagementException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static void signIn(Context context, String sessionId,
			String with, String callbackUrl,
			String twitterLoginButtonUrl) throws ThetaApiException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_SESSION_ID, sessionId);
			params.put(PARAM_WITH, with);
			params.put(PARAM_CALLBACK_URL, callbackUrl);
			if (null != twitterLoginButtonUrl) {
				params.put(PARAM_TWITTER_LOGIN_BUTTON_URL,
						twitterLoginButtonUrl);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(generateUrl(getWebUrl() + URI_SIGN_IN, params,
							false)));

			context.startActivity(intent);

		} catch (UnsupportedEncodingException e) {
			throw new ThetaApiException(e);
		}

	}

	public static com.jalnevo.api.entity.AccessToken getAccessToken(String sessionId, String nonce)
			throws ThetaApiException {
		HttpsURLConnection conn = null;

		try {
			Map<String, String> header = new HashMap<String, String>();

			URL url;
			url = new URL(getApiUrl() + URI_ACCESS_TOKEN);

			header.put(HEADER_HOST, url.getHost());
			header.put(
					HEADER_AUTHORIZATION,
					generateAuthorizationValue(
							sessionId,
							Signature.generate(nonce, METHOD_GET,
									url.getHost(), url.getPath(), null)));

			conn = httpConnect(METHOD_GET, header, url);

			conn.connect();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			com.jalnevo.api.entity.AccessToken result = JSON.decode(conn.getInputStream(),
					com.jalnevo.api.entity.AccessToken.class);

			return result;
		} catch (MalformedURLException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyManagementException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} catch (InvalidKeyException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	private static HttpsURLConnection httpConnect(String method,
			Map<String, String> header, URL url) throws IOException,
			ThetaApiException, NoSuchAlgorithmException,
			KeyManagementException, ProtocolException {
		HttpsURLConnection conn = null;
		conn = (HttpsURLConnection) url.openConnection();

	    if (willIgnoreValidateCertification()) {
	      ignoreValidateCertification(conn);
	    }

		conn.setRequestMethod(method);
		setUserAgent(conn);
		for (String key : header.keySet()) {
			conn.setRequestProperty(key, header.get(key));
		}

		return conn;
	}

	public static com.jalnevo.api.entity.AccessToken postAccessToken(
			String accessToken) throws ThetaApiException {
		HttpURLConnection conn = null;

		try {
			Map<String, String> header = new HashMap<String, String>();

			URL url;
			try {
				url = new URL(getApiUrl() + URI_ACCESS_TOKEN
						+ getParamUtm());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			header.put(HEADER_HOST, url.getHost());
			header.put(
					HEADER_AUTHORIZATION,
					String.format(
							HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT,
							accessToken));

			conn = httpConnect(METHOD_POST, header, url);

			conn.connect();

			int status = conn.getResponseCode();
			com.jalnevo.api.entity.AccessToken result = null;
			if (HttpURLConnection.HTTP_OK == status
					|| HttpURLConnection.HTTP_CREATED == status) {

				result = new com.jalnevo.api.entity.AccessToken();

				AccessTokenInCredential json = JSON.decode(
						conn.getInputStream(),
						AccessTokenInCredential.class);
				result.setAccessKeyId(json.getAccessKeyId());
				result.setSecretAccessKey(json.getSecretAccessKey());
				result.setExpiresDate(json.getExpiresDate());
				result.setUser(json.getUser());
			} else if (HttpURLConnection.HTTP_FORBIDDEN == status) {
				// do nothing.
			} else {
				throwThetaApiException(status, conn.getErrorStream());
			}

			return result;
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static com.jalnevo.api.entity.AccessToken postWeiboAccessToken(
			String accessToken) throws ThetaApiException {
		HttpURLConnection conn = null;

		try {
			Map<String, String> header = new HashMap<String, String>();

			URL url;
			try {
				url = new URL(getApiUrl() + URI_ACCESS_TOKEN
						+ getParamUtm());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			header.put(HEADER_HOST, url.getHost());
			header.put(
					HEADER_AUTHORIZATION,
					String.format(
							HEADERVALUE_WEIBO_ACCESS_TOKEN_AUTHORIZATION_FORMAT,
							accessToken));

			conn = httpConnect(METHOD_POST, header, url);

			conn.connect();

			int status = conn.getResponseCode();
			com.jalnevo.api.entity.AccessToken result = null;
			if (HttpURLConnection.HTTP_OK == status
					|| HttpURLConnection.HTTP_CREATED == status) {
				String jsonResult = inputStreamToString(
						conn.getInputStream(), CHARSET_UTF8);

				result = new com.jalnevo.api.entity.AccessToken();

				AccessTokenInCredential json = JSON.decode(jsonResult,
						AccessTokenInCredential.class);
				result.setAccessKeyId(json.getAccessKeyId());
				result.setSecretAccessKey(json.getSecretAccessKey());
				result.setExpiresDate(json.getExpiresDate());
				result.setUser(json.getUser());
			} else if (HttpURLConnection.HTTP_FORBIDDEN == status) {
				// do nothing.
			} else {
				throwThetaApiException(status, conn.getErrorStream());
			}

			return result;
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (IOException e) {
			throw new ThetaApiException(e);
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static com.jalnevo.api.entity.AccessToken postAccessToken(
			AccessToken accessToken) throws ThetaApiException {
		HttpURLConnection conn = null;

		ThetaApplication application = ThetaApplication.getInstance();
		try {
			String header_x_verify_credentials_authorization = TwitterUtil
					.createOAuthEchoHeader(
							application
									.getString(R.string.twitter_consumer_key),
							application
									.getString(R.string.twitter_consumer_secret),
							accessToken.getToken(), accessToken.getTokenSecret());

			Map<String, String> header = new HashMap<String, String>();

			URL url;
			try {
				url = new URL(getApiUrl() + URI_ACCESS_TOKEN
						+ getParamUtm());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			header.put(HEADER_HOST, url.getHost());
			header.put("X-Auth-Service-Provider",
					HEADER_X_AUTH_SERVICE_PROVIDER);
			header.put("X-Verify-Credentials-Authorization",
					header_x_verify_credentials_authorization);

			conn = httpConnect(METHOD_POST, header, url);

			conn.connect();

			int status = conn.getResponseCode();
			com.jalnevo.api.entity.AccessToken result = null;
			if (HttpURLConnection.HTTP_OK == status
					|| HttpURLConnection.HTTP_CREATED == status) {

				result = new com.jalnevo.api.entity.AccessToken();

				AccessTokenInCredential json = JSON.decode(
						conn.getInputStream(),
						AccessTokenInCredential.class);
				result.setAccessKeyId(json.getAccessKeyId());
				result.setSecretAccessKey(json.getSecretAccessKey());
				result.setExpiresDate(json.getExpiresDate());
				result.setUser(json.getUser());
			} else if (HttpURLConnection.HTTP_FORBIDDEN == status) {
				// do nothing.
			} else {
				throwThetaApiException(status, conn.getErrorStream());
			}

			return result;
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ThetaApiException e) {
			throw e;
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static InitiateSphericalphotoUploadResult initiateSphericalphotoUpload(
			String accessKeyId, String secretAccessKey)
			throws ThetaApiException {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(getApiUrl() + URI_SPHERICALPHOTOS
					+ getParamUtm());
			Map<String, String> params = splitQuery(url.getQuery());
			conn = (HttpsURLConnection) url.openConnection();

			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}

			conn.setRequestMethod(METHOD_POST);
			setUserAgent(conn);
			conn.setRequestProperty(HEADER_HOST, url.getHost());
			conn.setRequestProperty(
					HEADER_AUTHORIZATION,
					generateAuthorizationValue(accessKeyId, Signature.generate(
							secretAccessKey, conn.getRequestMethod(),
							url.getHost(), url.getPath(), params)));
			conn.setRequestProperty(HEADER_ACCEPT,
					HEADERVALUE_ACCEPT_APPLICATION_JSON);

			conn.connect();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_CREATED != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			InitiateSphericalphotoUploadResult result = new InitiateSphericalphotoUploadResult();

			Map<String, Object> map = JSON.decode(conn.getInputStream());

			@SuppressWarnings("unchecked")
			Map<String, String> credentialsMap = (Map<String, String>) map
					.get(BODY_FIELD_CREDENTIALS);
			Credentials credentials = new Credentials();
			credentials
					.setAccessKeyId(credentialsMap.get(BODY_FIELD_ACCESS_KEY_ID));
			credentials
					.setSecretAccessKey(credentialsMap
							.get(BODY_FIELD_SECRET_ACCESS_KEY));
			credentials.setSessionToken(credentialsMap
					.get(BODY_FIELD_SESSION_TOKEN));
			credentials.setExpiration(credentialsMap.get(BODY_FIELD_EXPIRATION));
			credentials.setExpiresDate(Long.parseLong(credentialsMap
					.get(BODY_FIELD_EXPIRES_DATE)));

			@SuppressWarnings("unchecked")
			Map<String, Map> editMediaMap = (Map<String, Map>) map
					.get(BODY_FIELD_EDIT_MEDIA);
			EditMedia equirectangular = new EditMedia();
			equirectangular.setUri((String) editMediaMap
					.get(BODY_FIELD_EQUIRECTANGULAR).get(BODY_FIELD_URI));
			equirectangular.setRequired((Boolean) editMediaMap
					.get(BODY_FIELD_EQUIRECTANGULAR).get(BODY_FIELD_REQUIRED));

			EditMedia metadata = new EditMedia();
			metadata.setUri((String) editMediaMap.get(BODY_FIELD_METADATA).get(
					BODY_FIELD_URI));
			metadata.setRequired((Boolean) editMediaMap
					.get(BODY_FIELD_METADATA).get(BODY_FIELD_REQUIRED));

			String edit = (String) map.get(BODY_FIELD_EDIT);

			result.setCredentials(credentials);
			result.setEquirectangular(equirectangular);
			result.setMetadata(metadata);
			result.setEdit(edit);

			return result;
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} catch (JSONException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String completeSphericalphotoUpload(String edit,
			String accessKeyId, String secretAccessKey)
			throws ThetaApiException {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(edit + getParamUtm());
			Map<String, String> params = splitQuery(url.getQuery());
			conn = (HttpsURLConnection) url.openConnection();

			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}

			conn.setRequestMethod(METHOD_PUT);
			setUserAgent(conn);
			conn.setRequestProperty(HEADER_HOST, url.getHost());
			conn.setRequestProperty(
					HEADER_AUTHORIZATION,
					generateAuthorizationValue(accessKeyId, Signature.generate(
							secretAccessKey, conn.getRequestMethod(),
							url.getHost(), url.getPath(), params)));

			conn.connect();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			Map<String, String> result = JSON.decode(conn.getInputStream());

			if (result != null && result.get(BODY_FIELD_SPHERE_ID) != null) {
				return result.get(BODY_FIELD_SPHERE_ID);
			} else {
				return null;
			}
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static CreatePostResult createPost(String with,
			String sphereId, String note, String privacy,
			String accessKeyId, String secretAccessKey)
			throws ThetaApiException {
		HttpsURLConnection conn = null;

		try {
			Map<String, String> params = splitQuery(getParamUtm());
			if (with != null && !with.isEmpty()) {
				params.put(PARAM_WITH, with);
			}

			URL url = new URL(generateUrl(getApiUrl() + URI_POSTS, params,
					false));

			conn = (HttpsURLConnection) url.openConnection();

			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}

			conn.setRequestMethod(METHOD_POST);
			setUserAgent(conn);
			conn.setRequestProperty(HEADER_HOST, url.getHost());
			conn.setRequestProperty(
					HEADER_AUTHORIZATION,
					generateAuthorizationValue(accessKeyId, Signature.generate(
							secretAccessKey, conn.getRequestMethod(),
							url.getHost(), url.getPath(), params)));
			conn.setRequestProperty(HEADER_CONTENT_TYPE,
					HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
			conn.setDoOutput(true);

			conn.connect();

			Map<String, String> bodyData = new HashMap<String, String>();
			bodyData.put(BODY_FIELD_SPHERE_ID, sphereId);
			bodyData.put(BODY_FIELD_NOTE, note);
			bodyData.put(BODY_FIELD_PRIVACY, privacy);

			OutputStreamWriter out = new OutputStreamWriter(
					conn.getOutputStream());
			out.write(JSON.encode(bodyData));
			out.flush();
			out.close();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != status
					&& HttpsURLConnection.HTTP_CREATED != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			Map<String, Object> map = JSON.decode(conn.getInputStream());

			CreatePostResult result = new CreatePostResult();
			result.setId(((BigDecimal) map.get(BODY_FIELD_ID)).longValueExact());
			result.setNote((String) map.get(BODY_FIELD_NOTE));
			result.setPrivacy((String) map.get(BODY_FIELD_PRIVACY));
			result.setSphereUri((String) map.get(BODY_FIELD_SPHERE_URI));
			result.setThumbnailUri((String) map.get(BODY_FIELD_THUMBNAIL_URI));
			return result;
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (KeyException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String generateUrl(String url,
			Map<String, String> params, boolean encode)
			throws UnsupportedEncodingException {

		if (params != null && !params.isEmpty()) {
			String paramStr = "?";
			Iterator<String> keyItr = params.keySet().iterator();
			while (keyItr.hasNext()) {
				String keyStr = keyItr.next();
				paramStr = paramStr
						+ keyStr
						+ "="
						+ (params.get(keyStr) == null ? null : URLEncoder
								.encode(params.get(keyStr), CHARSET_UTF8));
				if (keyItr.hasNext()) {
					paramStr = paramStr + "&";
				}
			}

			if (encode) {
				url = url + URLEncoder.encode(paramStr, CHARSET_UTF8);
			} else {
				url = url + paramStr;
			}
		}

		Log.d(ThetaApiConnector.class.getSimpleName(), "url : " + url);

		return url;
	}

	public static List<News> news(Context context)
			throws ThetaApiException {
		HttpsURLConnection conn = null;
		
		if(WifiController.isNeedToSwitchGeneralNetwork(context)){
			throw new ThetaApiException(new IOException());
		}
		
		try {
			URL url = new URL(getWebUrl() + context.getString(R.string.uri_theta_news) + getParamUtm());
			conn = (HttpsURLConnection) url.openConnection();

			if (willIgnoreValidateCertification()) {
				ignoreValidateCertification(conn);
			}

			conn.setRequestMethod(METHOD_GET);
			conn.setRequestProperty(HEADER_HOST, url.getHost());

			conn.connect();

			int status = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, conn.getErrorStream());
			}

			String rssNewsString = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);
			List<News> newsList = RSSUtil.parseRssNews(context, rssNewsString);
						
		    SharedPreferences sharedPref = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), rssNewsString);
		    editor.commit();
			
			return newsList;
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (XmlPullParserException e) {
			throw new ThetaApiException(e);
		} catch (KeyManagementException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} catch (ParseException e) {
			throw new ThetaApiException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getSharedMovieSource(String sourceFile)
			throws ThetaApiException {
		Map<String, String> result = getJSON(sourceFile);
		return result.get(BODY_FIELD_SOURCE);
	}

	private static String generateAuthorizationValue(String accessKeyId,
			String signature) {
		return "APE" + " " + accessKeyId + ":" + signature;
	}

	private static void throwThetaApiException(int status, InputStream in)
			throws ThetaApiException {
		Log.d(ThetaApiConnector.class.getSimpleName(), "status : " + status);
		try {
			Map<String, Map<String, String>> map = JSON.decode(in);
			if (map != null && map.get(BODY_FIELD_ERROR) != null) {
				String code = map.get(BODY_FIELD_ERROR).get(BODY_FIELD_CODE);
				throw new ThetaApiException(status, code);
			} else {
				throw new ThetaApiException(status);
			}
		} catch (JSONException e) {
			throw new ThetaApiException(status);
		} catch (IOException e) {
			throw new ThetaApiException(status);
		}

	}

	private static void setUserAgent(HttpsURLConnection conn)
			throws ThetaApiException {
		try {
			ThetaApplication app = ThetaApplication.getInstance();
			String version = app.getPackageManager().getPackageInfo(
					app.getPackageName(), PackageManager.GET_META_DATA).versionName;
			conn.setRequestProperty(HEADER_USER_AGENT, HEADERVALUE_USER_AGENT
					+ version);
		} catch (PackageManager.NameNotFoundException e) {
			throw new ThetaApiException(e);
		}
	}

	/**
	 * Only a debuggable build skips the checks for the integration hosts; any other build checks
	 * every certificate and host name.
	 */
	private static boolean willIgnoreValidateCertification()
			throws ThetaApiException {
		ThetaApplication app = ThetaApplication.getInstance();
		return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
				&& API_HOST_INTEGRATION.contains(app.getString(R.string.server_apihost));
	}

	private static void ignoreValidateCertification(
			HttpsURLConnection httpsURLConnection)
			throws NoSuchAlgorithmException, KeyManagementException {
		// 全ての証明書を許可するTrustManager
		TrustManager[] tm = { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		} };

		KeyManager[] km = null;

		// SSLContextの作成
		SSLContext sslcontext = SSLContext.getInstance(SECURITY_PROTOCOL);
		sslcontext.init(km, tm, new SecureRandom());

		SSLSocketFactory factory = sslcontext.getSocketFactory();
		httpsURLConnection.setSSLSocketFactory(factory);
		HostnameVerifier verifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		httpsURLConnection.setHostnameVerifier(verifier);
	}

	private static String inputStreamToString(InputStream in, String charset)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				charset));
		StringBuilder sb = new StringBuilder();
		String str;
		while ((str = reader.readLine()) != null) {
			sb.append(str).append(System.getProperty(PROPERTY_LINE_SEPARATOR));
		}
		return sb.toString();
	}

	private static Map<String, String> getJSON(String path)
			throws ThetaApiException {
		HttpURLConnection httpConn = newAPIConnection(METHOD_GET, path);
		try {
			httpConn.connect();
			int status = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				throwThetaApiException(status, httpConn.getErrorStream());
			}
			@SuppressWarnings("unchecked")
			Map<String, String> result = (Map<String, String>) JSON
					.decode(httpConn.getInputStream());

			return result;
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} finally {
			httpConn.disconnect();
		}
	}

	private static HttpsURLConnection newAPIConnection(String method,
			String path) throws ThetaApiException {
		return newAPIConnection(method, path, EMPTY_HEADERS);
	}

	private static HttpsURLConnection newAPIConnection(String method,
			String path, Map<String, String> headers) throws ThetaApiException {
		try {
			ThetaApplication app = ThetaApplication.getInstance();
			URL url = new URL(URI_API_SCHEME, app.getString(R.string.server_apihost), path);
			HttpsURLConnection conn = httpConnect(method, headers, url);
			conn.setRequestProperty(HEADER_HOST, url.getHost());
			return conn;
		} catch (MalformedURLException e) {
			throw new ThetaApiException(e);
		} catch (IOException e) {
			throw new ThetaApiException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ThetaApiException(e);
		} catch (KeyManagementException e) {
			throw new ThetaApiException(e);
		}
	}

	private static Map<String, String> splitQuery(String url) {
		Map<String, String> query_pairs = new HashMap<String, String>();
		if (url.startsWith("?")) {
			url = url.substring(1);
		}

		String[] pairs = url.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
		}
		return query_pairs;
	}

}
