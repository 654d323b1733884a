package com.dalralin.backup.server.velocity;

import com.dalralin.VelocityWrapper;

import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Merges one template of the Velocity service (VelocityWrapper's template
 * path) with the data put into its context.
 */
public class VelocityUtil {
	private final String templateName;
	private final VelocityContext ctx = new VelocityContext();

	public VelocityUtil(String templateName) {
		this.templateName = templateName;
	}

	public VelocityContext getCtx() {
		return ctx;
	}

	public String mergeTemplate() throws Exception {
		StringWriter writer = new StringWriter();
		Velocity.mergeTemplate(templateName, VelocityWrapper.getInstance().getDefaultVelocityOutputEncoding(), ctx, writer);
		return writer.toString();
	}
}
