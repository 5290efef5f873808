package com.jalnevo.api.entity;

/**
 * The JSON body of POST /access_token: the credentials issued for a registered user and the user,
 * with the same fields as AccessToken.
 */
public class AccessTokenInCredential extends AccessToken {
}
