/*
 * Elasticsearch plugin entry point that logs when loaded and, through onModule, registers both
 * native scoring script factories under the names that queries use to call them.
 */
package com.welvodor.es;

import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptModule;

public class TopVI extends Plugin {
	/**
	 * Static, yet assigned again by every constructor call.
	 */
	protected static ESLogger logger = null;

	public TopVI() {
		super();
		this.logger = ESLoggerFactory.getLogger("TopVI");
		this.logger.info("TopVI plugin loaded");
	}

	@Override
	public String name() {
		return "topvi-plugin";
	}

	@Override
	public String description() {
		return "TopVI scoring plugin";
	}

	public void onModule(ScriptModule scriptModule) {
		scriptModule.registerScript("viscoring", ViScoringScript.ScoringScriptFactory.class);
		scriptModule.registerScript("features", FeatureDateScoringScript.ScoringScriptFactory.class);
	}
}
