/*
 * Tests a native scoring plugin by starting an Elasticsearch node inside this JVM with TopVI
 * loaded, creating an "articles" index and indexing six documents whose dates are set relative to
 * NOW. Each test runs a script by name through function_score on one document id, with explain
 * turned on. It then checks either the score or the named parts of the explanation. The static
 * node and client are shared by every test, so startNode must finish before index or hit is
 * called.
 */
package com.welvodor.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Explanation;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.node.info.PluginsAndModules;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginInfo;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptService.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the scripts by name in an Elasticsearch node started in this JVM with TopVI as its plugin.
 */
public class TopVITest {
	static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Read once when the class loads, so every indexed date is measured from the same instant.
	 */
	static final long NOW = System.currentTimeMillis();
	/**
	 * categories is not_analyzed so it is matched as whole strings, and features.start_date may
	 * hold an array of dates.
	 */
	static final String MAPPING = "{\"article\":{\"properties\":{\"boost\":{\"type\":\"float\"},"
		+ "\"tagids\":{\"type\":\"long\"},\"authorids\":{\"type\":\"long\"},"
		+ "\"categories\":{\"type\":\"string\",\"index\":\"not_analyzed\"},"
		+ "\"end_date\":{\"type\":\"date\"},\"pub_date\":{\"type\":\"date\"},"
		+ "\"popularity\":{\"properties\":{\"global\":{\"type\":\"long\"}}},\"django_id\":{\"type\":\"long\"},"
		+ "\"features\":{\"properties\":{\"start_date\":{\"type\":\"date\"}}}}}}";
	static Node node;
	static Client client;

	@BeforeClass
	public static void startNode() throws Exception {
		// Adding NOW to path.home gives each run a new data directory. HTTP is off and the node is
		// local, so the test needs no network.
		Settings settings = Settings.settingsBuilder().put("path.home", "target/es-test-" + NOW)
			.put("http.enabled", false).put("node.local", true).build();
		// The trailing {} makes an anonymous subclass of Node. Passing TopVI.class loads the
		// plugin from the classpath without installing it.
		node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT,
			Collections.<Class<? extends Plugin>>singletonList(TopVI.class)) {};
		node.start();
		client = node.client();
		client.admin().indices().prepareCreate("articles").addMapping("article", MAPPING)
			.setSettings(Settings.settingsBuilder().put("number_of_shards", 1).put("number_of_replicas", 0)).get();
		index("full", "\"boost\":2,\"tagids\":[1,2,3],\"authorids\":[7],\"categories\":[\"news\",\"tech\"],"
			+ "\"end_date\":" + NOW + ",\"popularity\":{\"global\":99},\"django_id\":1,"
			+ "\"features\":{\"start_date\":[\"2020-01-01\",\"2021-06-01\",\"2999-01-01\"]}");
		// pub3d has no end_date, so its Date factor falls back to pub_date. Its only start_date
		// lies after NOW, which leaves features at 0.
		index("pub3d", "\"pub_date\":" + (NOW - 3 * DAY) + ",\"django_id\":2,\"features\":{\"start_date\":\"2999-01-01\"}");
		index("end7d", "\"end_date\":" + (NOW - 7 * DAY) + ",\"pub_date\":" + NOW);
		index("end30d", "\"end_date\":" + (NOW - 30 * DAY));
		index("end1y", "\"end_date\":" + (NOW + 365 * DAY));
		index("end20y", "\"end_date\":" + (NOW - 20 * 365 * DAY));
		// Without this refresh the new documents would not yet be visible to the searches in the
		// tests.
		client.admin().indices().prepareRefresh("articles").get();
	}

	static void index(String id, String fields) {
		client.prepareIndex("articles", "article", id).setSource("{" + fields + "}").get();
	}

	@AfterClass
	public static void stopNode() {
		node.close();
	}

	static SearchHit hit(String script, String id, Map<String, Object> params) {
		// boostMode replace makes the script's value the whole score, and the ids query limits the
		// search to the one document that is asked for.
		SearchHit[] hits = client.prepareSearch("articles").setExplain(true)
			.setQuery(QueryBuilders.functionScoreQuery(QueryBuilders.idsQuery().ids(id),
				ScoreFunctionBuilders.scriptFunction(new Script(script, ScriptType.INLINE, "native", params)))
				.boostMode("replace")).get().getHits().getHits();
		assertEquals(1, hits.length);
		return hits[0];
	}

	/** The script's own parts, below the "Product of" or "runAsFloat" that function_score wraps. */
	static Map<String, Float> parts(SearchHit hit) {
		// function_score puts the script's explanation as the first detail of the top explanation.
		// Its own details hold the named factors.
		Explanation script = hit.getExplanation().getDetails()[0];
		Map<String, Float> parts = new HashMap<String, Float>();
		parts.put(script.getDescription(), script.getValue());
		for (Explanation part : script.getDetails()) {
			parts.put(part.getDescription(), part.getValue());
		}
		return parts;
	}

	static Map<String, Object> params(Object... pairs) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Reads the arguments as name/value pairs. An odd count throws on the last name, and
		// calling with no arguments gives an empty map, not null.
		for (int i = 0; i < pairs.length; i += 2) {
			params.put((String)pairs[i], pairs[i + 1]);
		}
		return params;
	}

	@Test
	public void elasticsearchLoadsThePlugin() {
		PluginsAndModules plugins = client.admin().cluster().prepareNodesInfo().setPlugins(true).get()
			.getNodes()[0].getPlugins();
		List<String> names = new ArrayList<String>();
		for (PluginInfo info : plugins.getPluginInfos()) {
			names.add(info.getName());
		}
		assertEquals(Arrays.asList("topvi-plugin"), names);
	}

	@Test
	public void viscoringMultipliesItsFactors() {
		SearchHit hit = hit("viscoring", "full", params("user_tags", Arrays.asList(1, 2), "article_tags", Arrays.asList(3),
			"article_authors", Arrays.asList(7), "article_categories", Arrays.asList("news"), "randomize", false));
		// Expected: 1+ln(100) for popularity 99, then boost 2, two user-tag matches 1.4, one
		// article tag 1.2, one author 1.1 and one category 1.1. The Date factor is 1 because
		// end_date is NOW.
		assertEquals((1 + Math.log(100)) * 2 * 1.4 * 1.2 * 1.1 * 1.1, hit.getScore(), 1e-3);
	}

	@Test
	public void viscoringExplainsEachFactor() {
		SearchHit hit = hit("viscoring", "full", params("randomize", true));
		Explanation product = hit.getExplanation().getDetails()[0];
		assertEquals("Product of", product.getDescription());
		List<String> names = new ArrayList<String>();
		float score = 1f;
		for (Explanation part : product.getDetails()) {
			names.add(part.getDescription());
			score *= part.getValue();
		}
		assertEquals(Arrays.asList("Popularity", "Boost", "User tags", "Article tags", "Article authors",
			"Article categories", "Date", "Random"), names);
		// The product of the listed parts must equal the final score.
		assertEquals(hit.getScore(), score, 1e-3);
	}

	@Test
	public void featuresScoresTheLatestStartDateBeforeNow() {
		// Of full's three start dates, 2999-01-01 lies after NOW, so the expected score is the
		// later of the other two in epoch milliseconds, compared exactly as a float.
		assertEquals((float)1622505600000L, hit("features", "full", null).getScore(), 0f);
	}

	@Test
	public void featuresExplainsItsValue() {
		SearchHit hit = hit("features", "full", null);
		assertEquals(hit.getScore(), parts(hit).get("runAsFloat"), 0f);
	}

	@Test
	public void featuresIgnoresStartDatesAfterNow() {
		assertEquals(0f, hit("features", "pub3d", null).getScore(), 0f);
	}

	@Test
	public void dateFactorFollowsTheCurveFromEndDateElsePubDate() {
		// end_date is used when present: end7d also has pub_date NOW, yet it expects 0.99.
		Map<String, Object> none = params();
		assertEquals(1f, parts(hit("viscoring", "full", none)).get("Date"), 1e-3);
		assertEquals(1f - 0.01f * 3 / 7, parts(hit("viscoring", "pub3d", none)).get("Date"), 1e-3);
		assertEquals(0.99f, parts(hit("viscoring", "end7d", none)).get("Date"), 1e-3);
		assertEquals(0.80f, parts(hit("viscoring", "end30d", none)).get("Date"), 1e-3);
		assertEquals(0.30f, parts(hit("viscoring", "end1y", none)).get("Date"), 1e-3);
		assertEquals(0.25f, parts(hit("viscoring", "end20y", none)).get("Date"), 1e-3);
	}

	@Test
	public void matchesAreCountedPerValueOfTheDocument() {
		// Only values of the document count. On tagids [1,2,3], the user_tags 1 and 2 each count
		// once and 9 is ignored, which gives 1+2×0.2=1.4. Three article tags give 1.6, the one
		// author 7 gives 1.1, and the two categories give 1.2.
		Map<String, Float> parts = parts(hit("viscoring", "full", params("user_tags", Arrays.asList(1, 1, 2, 9),
			"article_tags", Arrays.asList(1, 2, 3), "article_authors", Arrays.asList(7, 8),
			"article_categories", Arrays.asList("news", "tech"))));
		assertEquals(1.4f, parts.get("User tags"), 1e-5);
		assertEquals(1.6f, parts.get("Article tags"), 1e-5);
		assertEquals(1.1f, parts.get("Article authors"), 1e-5);
		assertEquals(1.2f, parts.get("Article categories"), 1e-5);
	}

	@Test
	public void absentValuesAndParamsLeaveFactorsAtOne() {
		Map<String, Float> parts = parts(hit("viscoring", "pub3d", params()));
		for (String factor : Arrays.asList("Popularity", "Boost", "User tags", "Article tags", "Article authors", "Article categories")) {
			assertEquals(factor, 1f, parts.get(factor), 0f);
		}
		// Without randomize the Random part is left out entirely.
		assertEquals(null, parts.get("Random"));
		assertEquals(1f, parts(hit("viscoring", "full", params())).get("User tags"), 0f);
	}

	@Test
	public void randomFactorIsTheSameForADocumentOnTheSameDay() {
		// Two searches in a row must return the same Random value, which lies in [1, 2).
		float random = parts(hit("viscoring", "full", params("randomize", true))).get("Random");
		assertTrue(random >= 1f && random < 2f);
		assertEquals(random, parts(hit("viscoring", "full", params("randomize", true))).get("Random"), 0f);
	}
}
