/*
 * Calls the REST controllers through a standalone MockMvc that uses Jackson conversion and
 * NO_VALIDATOR, after adding the controller once. It covers the storage list by GET and POST and
 * the state it moves through, the heartbeat with a known and an unknown session, and a clone with
 * and without a name. call requires HTTP 200 and parses the JSON body. Reported errors therefore
 * arrive as 200 with a message or result text, while thrown exceptions come out of perform wrapped
 * in NestedServletException.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.soltevo.mobius.rest.controller.StorageDomainController;
import com.soltevo.mobius.rest.controller.VMClone;
import com.soltevo.mobius.rest.heartbeat.Heartbeat;
import com.soltevo.mobius.server.rhev.RHEVUnauthorizedException;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.data.ProvisioningController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.util.NestedServletException;

/** W8: the REST endpoints, mapped and converted as rest-servlet.xml wires them. */
public class RestJobsTest extends JobsTestBase {
	/**
	 * Id the storage list gives for data1, the same one DestroyDomainJobTest loads.
	 */
	private static final String DATA1 = "00000005-0000-0000-0000-000000000001";
	private static MockMvc rest;
	private static ProvisioningController cluster;
	/** rest-servlet.xml names no validator (this application's validation-api 1.0 has no 1.1 one). */
	private static final Validator NO_VALIDATOR = new Validator() {
		@Override
		public boolean supports(Class<?> type) {
			// It supports no type, so validate is never reached for any request body.
			return false;
		}

		@Override
		public void validate(Object target, Errors errors) {
		}
	};

	@BeforeClass
	public static void addControllerAndEndpoints() throws Exception {
		cluster = addController(controller);
		// Only these three controllers are mapped, and setValidator makes MockMvc use
		// NO_VALIDATOR.
		rest = MockMvcBuilders.standaloneSetup(new StorageDomainController(), new Heartbeat(), new VMClone())
				.setMessageConverters(new MappingJackson2HttpMessageConverter()).setValidator(NO_VALIDATOR).build();
	}

	/** The JSON the endpoint answers to the request. */
	private static JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = rest.perform(request).andReturn();
		// Any other status fails the test here, before the body is parsed.
		assertEquals(200, result.getResponse().getStatus());
		return new ObjectMapper().readTree(result.getResponse().getContentAsString());
	}

	private static MockHttpServletRequestBuilder postJson(String path, String json) {
		return post(path).contentType(MediaType.APPLICATION_JSON).content(json);
	}

	@Test
	public void storageListAndState() throws Exception {
		// After a refresh the state reads refresh until a storage list call runs, and then it
		// reads nominal.
		execute(new RefreshControllerAction(cluster.getId(), server));
		assertEquals("refresh", call(get("/storage/state")).get("state").asText());
		JsonNode list = call(get("/storage/list").param("origin", engine.getUrl()).param("restSession", "console-session-0001"));
		assertEquals("data1", list.get("list").get(0).get("name").asText());
		assertEquals(DATA1, list.get("list").get(0).get("id").asText());
		assertEquals("nominal", call(get("/storage/state")).get("state").asText());
		// POST takes the same origin and session as a JSON body. Without restSession the answer is
		// still 200 and carries the text Missing REST session ID.
		list = call(postJson("/storage/list", "{\"origin\":\"" + engine.getUrl() + "\",\"restSession\":\"console-session-0001\"}"));
		assertEquals("data1", list.get("list").get(0).get("name").asText());
		assertEquals("Missing REST session ID",
				call(postJson("/storage/list", "{\"origin\":\"" + engine.getUrl() + "\"}")).get("message").asText());
	}

	@Test
	public void heartbeat() throws Exception {
		assertEquals("Succeeded", call(get("/heartbeat").param("origin", engine.getUrl()).param("restSession", "console-session-0001"))
				.get("message").asText());
		// The unknown session makes the endpoint throw, and MockMvc wraps it with
		// RHEVUnauthorizedException as the cause.
		Exception unknownSession = assertThrows(NestedServletException.class,
				() -> rest.perform(get("/heartbeat").param("origin", engine.getUrl()).param("restSession", "bad")));
		assertEquals(RHEVUnauthorizedException.class, unknownSession.getCause().getClass());
	}

	@Test
	public void cloneVm() throws Exception {
		// The clone names its data center, cluster, source VM and target domain by id, with DATA1
		// as the target.
		String request = "{\"serverInfo\":{\"url\":\"" + engine.getUrl() + "\",\"sessionId\":\"console-session-0001\"},"
				+ "\"dataCenterId\":\"00000001-0000-0000-0000-000000000001\",\"clusterId\":\"00000002-0000-0000-0000-000000000001\","
				+ "\"sourceVMId\":\"00000007-0000-0000-0000-000000000001\",\"cloneName\":\"restclone\",\"targetStorageDomainId\":\"" + DATA1 + "\"}";
		assertEquals("OK", call(postJson("/vm/clone", request)).get("result").asText());
		// The clone restclone must exist in the engine with exactly one disk.
		assertEquals(1, engineApi().getVMs().list("name=restclone").get(0).getDisks().list().size());
		// Without cloneName the endpoint still answers 200, and the result text reports the failed
		// field.
		assertEquals("Failed: The field cloneName must have a supplied value.",
				call(postJson("/vm/clone", request.replace("\"cloneName\":\"restclone\",", ""))).get("result").asText());
	}
}
