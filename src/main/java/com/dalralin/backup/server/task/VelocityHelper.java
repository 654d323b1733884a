/*
 * Renders a Velocity template by copying every map entry into a fresh VelocityUtil context and
 * merging it; a merge failure prints its stack trace and yields the empty string.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.velocity.VelocityUtil;

import java.util.Map;

public class VelocityHelper {
	protected static String getMsgFromTemplate(String template, Map<String, Object> veloMap) {
		String msg = "";

		VelocityUtil vu = new VelocityUtil(template);
		for (String key : veloMap.keySet()) {
			vu.getCtx().put(key, veloMap.get(key));
		}
		try {
			msg = vu.mergeTemplate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	public static String getEmailTableString(EmailQueryAndTemplateWrappper wrappper) {
		return getMsgFromTemplate(wrappper.getTemplate(), wrappper.getVelocityContextDataMap());
	}
}
