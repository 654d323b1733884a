/*
 * Adapts user lookup to Spring Security: fetches a User by name through UserFacade and returns it
 * as the UserDetails.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.entity.User;

import org.springframework.dao.DataAccessException;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class UserDetailsService implements org.springframework.security.userdetails.UserDetailsService {
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
		User user = UserFacade.getUser(username);
		// Spring Security expects an exception rather than null for an unknown name; the message
		// is left empty.
		if (user == null) throw new UsernameNotFoundException("");
		return user;
	}	
}
