/*
 * Empty class with no fields; an instance holds no response data.
 */
package com.solvelia.api.response;

public class NotificationResponse {

}
