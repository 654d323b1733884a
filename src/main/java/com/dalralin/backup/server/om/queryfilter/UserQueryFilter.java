/*
 * Returns the User entities that match every added parameter, which the base class combines with
 * AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;

@SuppressWarnings("serial")
public class UserQueryFilter extends AbstractQueryFilter<User> implements Serializable {

	@Override
	protected Class<User> getListClass() {
		return User.class;
	}

}
