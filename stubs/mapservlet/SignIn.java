/*
 * Stands in for the sign-in service in front of the map servlet: HTTP Basic authentication.
 * With a user set (system properties mapservlet.user and mapservlet.password, or setUser), a
 * servlet request without the header "Authorization: Basic base64(user:password)" of that user
 * gets 401; without a user every request passes.
 */
package mapservlet;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SignIn
{
	private static String user = System.getProperty("mapservlet.user");
	private static String password = System.getProperty("mapservlet.password", "");

	/** Asks for this user and password from now on (user null: asks for none). */
	public static void setUser(String newUser, String newPassword)
	{
		user = newUser;
		password = newPassword;
	}

	/** True when the request may pass; otherwise it is answered 401 with a Basic challenge. */
	static boolean admits(HttpExchange ex) throws IOException
	{
		if (user == null)
			return true;
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
			return true;
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"asj\"");
		ex.sendResponseHeaders(401, -1);
		return false;
	}
}
