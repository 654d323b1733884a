/*
 * Stores one role granted to a user as a Spring Security GrantedAuthority, with an id drawn from a
 * table-based hi/lo generator. AllowedAuthority pairs each of three role names with an i18n label
 * key, and a static comparison ranks the admin role above the power user role, and both above
 * every other role. Instances are ordered by user first and then by role string.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.springframework.security.GrantedAuthority;

@Entity
public class Authority implements BaseEntity<Long>, GrantedAuthority {

	/**
	 * These constants are message keys for display labels, while the ROLE_ names below are the
	 * role strings that the comparison methods test.
	 */
	@I18NMessage("Admin")
	public static final String ADMIN = "Labels.Main.admin";

	@I18NMessage("Power User")
	public static final String POWER_USER = "Labels.Main.power-user";

	@I18NMessage("Sub User")
	public static final String SUB_USER = "Labels.Main.sub-user";

	public static final String ADMIN_ROLE = "ROLE_ADMIN";
	public static final String POWERUSER_ROLE = "ROLE_POWERUSER";
	public static final String SUBUSER_ROLE = "ROLE_SUBUSER";

	static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator="multihilo", strategy=GenerationType.TABLE)
    @GenericGenerator(name="multihilo",
                      strategy="org.hibernate.id.MultipleHiLoPerTableGenerator",
                      parameters = { @Parameter(name="max_lo", value = "100") })
	protected Long id;

	@Column
	protected String authority;

	@ManyToOne
	protected User user;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * An enumeration of the possible permissions a client can be given
	 */
	public enum AllowedAuthority {

		ADMIN(Authority.ADMIN, Authority.ADMIN_ROLE),
		SUB_USER(Authority.SUB_USER, Authority.SUBUSER_ROLE),
		POWER_USER(Authority.POWER_USER, Authority.POWERUSER_ROLE);

		protected String labelKey;
		protected String roleName;

		private AllowedAuthority(String labelKey, String roleName) {
			this.labelKey = labelKey;
			this.roleName = roleName;
		}

		public String getLabelKey() {
			return labelKey;
		}

		public String getRoleName() {
			return roleName;
		}

		/**
		 * Any name other than the admin or power user role, including null or an unknown string,
		 * maps to SUB_USER.
		 */
		public static AllowedAuthority fromRoleName(String roleName) {
			if (ADMIN_ROLE.equals(roleName)) {
				return AllowedAuthority.ADMIN;
			} else if (POWERUSER_ROLE.equals(roleName)) {
				return AllowedAuthority.POWER_USER;
			}
			return AllowedAuthority.SUB_USER;
		}
	}

	/**
	 * Checks two allowed authorities and determines if one is greater than then other
	 * @return 1 if one is greater than two, -1 if one is less than two, 0 if one equals two
	 */
	public static int allowedAuthorityCompareFirstGreaterThanSecond(String one, String two) {

		// one must not be null because equals is called on it. ROLE_ADMIN or ROLE_POWERUSER
		// against ROLE_SUBUSER gives 1, and two roles that are neither admin nor power user, such
		// as ROLE_SUBUSER and an unknown name, give 0.
		if (one.equals(two)) {
			return 0;
		}

		if (ADMIN_ROLE.equals(one)) {
			return 1;
		}

		if (ADMIN_ROLE.equals(two)) {
			return -1;
		}

		if (POWERUSER_ROLE.equals(one)) {
			return 1;
		}

		if (POWERUSER_ROLE.equals(two)) {
			return -1;
		}

		return 0;
	}

	public Authority() {
		super();
	}

	public Authority(User user, String authority) {
		super();
		this.user = user;
		this.authority = authority;
	}

	/**
	 * A null argument gives 1 and a non-Authority gives -1. Otherwise the other object is compared
	 * against this one, first by user and then by authority text, so the sign is the reverse of
	 * comparing this against other.
	 */
	@Override
	public int compareTo(Object that) {

		if (that == null) {
			return 1;
		}

		if (!(that instanceof Authority)) {
			return -1;
		}

		Authority other = (Authority)that;

		if (!other.getUser().equals(this.user)) {
			return other.getUser().compareTo(this.user);
		}

		return other.getAuthority().compareTo(this.authority);
	}
}
