package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import org.springframework.security.providers.encoding.ShaPasswordEncoder;

/**
 * Users of the web interface.
 */
public class UserFacade {

	private UserFacade() {
	}

	/**
	 * @return the user with this user name, null when there is none
	 */
	public static User getUser(String username) {
		return EntityManagerFacade.getSingleResultForQueryParameter(User.class, new QueryParameter<String>("username",
				"username", username, QueryComparisonOperator.EQUAL));
	}

	/**
	 * @return the password as it is stored (SHA-1, hex)
	 */
	public static String hashPassword(String password) {
		return new ShaPasswordEncoder().encodePassword(password, null);
	}
}
