/*
 * Runs the controller end to end over HTTP. One server on a free port serves all tests, and each
 * test builds its own page through the example's openPage, so that page's poller writes queued
 * requests into its model as in the example. Tests seed orders, shifts and plans directly into the
 * page's model, call an endpoint with a JSON body, then check both the answer and the plan rows.
 * Page ids come from a counter, so no test reads cache keys left by another.
 */
package kd.mmc.pfcs.kwc.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.example.ScheduleBenchExample;

/**
 * Each test opens its own bench page and calls the controller over HTTP, as the example serves it.
 */
class SchedulePlanByDateControllerTest {

    /**
     * Gives each page a fresh id, test1, test2 and so on; cache keys start with the page id.
     */
    private static final AtomicInteger PAGES = new AtomicInteger();
    /**
     * Shared by all tests; it is started once and stopped after the last test.
     */
    private static HttpServer server;

    /**
     * Set by openPage or by a test itself; call puts its id into request bodies.
     */
    private IFormView view;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 binds a free port, and call reads it back from the server's address.
        server = ScheduleBenchExample.serve(0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * A new page with order 1001 (quantity 100, device 5001) and shifts 801, 802; its pageId stands in for PAGE in bodies.
     */
    private IFormView openPage() {
        // The page's poller keeps running after the test; each page's own id keeps the pollers
        // apart.
        view = ScheduleBenchExample.openPage("test" + PAGES.incrementAndGet());
        // Material 2001 and unit 3001 differ from the values addPlan uses, so a test can tell
        // which source a copied plan took.
        view.getModel().getEntryEntity("planentity").add(ScheduleBenchExample.row("plandataid", 1001L, "planmateriel_id", 2001L,
                "planunit_id", 3001L, "planbaseunit_id", 3002L, "planproductorg_id", 4001L, "planresource_id", 5001L, "planqty", new BigDecimal("100")));
        view.getModel().getEntryEntity("classentity").add(ScheduleBenchExample.row("classdataid", 801L, "classindex", 1));
        view.getModel().getEntryEntity("classentity").add(ScheduleBenchExample.row("classdataid", 802L, "classindex", 2));
        return view;
    }

    /**
     * A plan of quantity 10 on line 601, 2026-12-17, shift 801.
     */
    private DynamicObject addPlan(long planId, long orderId, String status) throws Exception {
        // Material, units and organization (2009, 3009, 3008, 4009) differ from order 1001's, so a
        // copy shows whether they came from the order or from the source plan. The status is the
        // caller's A, B or C.
        DynamicObject plan = ScheduleBenchExample.row("plandataid1", planId, "planbillno1", String.valueOf(planId), "planorder1_id", orderId,
                "planmateriel1_id", 2009L, "planunit1_id", 3009L, "planbaseunit1_id", 3008L, "planproductorg1_id", 4009L,
                "planline1_id", 601L, "planresource1_id", 5001L, "plandate1", DateUtils.parseDate("2026-12-17", "yyyy-MM-dd"),
                "planclass1_id", 801L, "planseq1", 1, "planqty1", new BigDecimal("10"), "planstatus1", status, "plannocapacity1", false);
        view.getModel().getEntryEntity("planstoreentity").add(plan);
        return plan;
    }

    private static String cell(long planId) {
        // Cell JSON of a plan as addPlan writes it, always with status A whatever the row holds;
        // e.g. cell(7) names a plan that no page has.
        return "{'planId':" + planId + ",'planQty':10,'orderId':1001,'headId':'2026-12-17','seq':1,'cid':801,'resourceId':5001,"
                + "'planName':'" + planId + "','status':'A','noCapacity':false}";
    }

    /**
     * Sends the body (single quotes for double, PAGE for the page's id) to the endpoint and reads the JSON answer.
     */
    private JsonNode call(String endpoint, String body) throws IOException {
        // Every endpoint sits under the same prefix that main prints.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
                + "/kd/pfcs/schedule/param/" + endpoint).openConnection();
        // A call that outlasts this read timeout throws SocketTimeoutException.
        connection.setReadTimeout(45000);
        // A null body leaves the request a GET; writing a body turns it into a POST.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // Single quotes become double quotes and every PAGE becomes the page id, so PAGE
                // must not appear in any other value.
                out.write(body.replace('\'', '"').replace("PAGE", view.getPageId()).getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status such as 405 makes getInputStream throw, so the test fails with an
        // IOException instead of reading an answer.
        return new ObjectMapper().readTree(connection.getInputStream());
    }

    private DynamicObject planRow(long planId) {
        return view.getModel().getEntryEntity("planstoreentity").stream()
                .filter(row -> row.getLong("plandataid1") == planId).findFirst().orElse(null);
    }

    @Test
    void get1AnswersText() throws IOException {
        // No page is opened. With no body, call never reads view, which is still null.
        assertEquals("get请求完成！可以发送请求！", call("get1", null).asText());
    }

    @Test
    void directAddNewSchedulesOrderOnItsDevice() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        JsonNode res = call("directaddnew", "{'pageId':'PAGE','treeId':601,'headId':'2026-12-17','cid':801,'seq':2,'orderId':1001,'planQty':90}");
        assertTrue(res.get("success").asBoolean(), res.toString());
        long planId = res.get("schedule").get("planId").asLong();
        assertEquals(5001, res.get("schedule").get("resourceId").asLong());
        assertEquals(100, res.get("capacity").get(0).get("occupyQty").asInt());
        assertEquals(2001, planRow(planId).getLong("planmateriel1_id"));
        assertEquals("A", planRow(planId).getString("planstatus1"));
    }

    @Test
    void directAddNewRefusesClosedPageAndQuantityOverWhatIsLeft() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        String body = "{'pageId':'PAGE','treeId':601,'headId':'2026-12-17','cid':801,'seq':2,'orderId':1001,'planQty':91}";
        JsonNode res = call("directaddnew", body);
        assertFalse(res.get("success").asBoolean());
        // 91 is 1 over the 90 left, and the message carries the 90.
        assertTrue(res.get("errormsg").asText().contains("90"), res.toString());
        // Zero is refused by the quantity sign check.
        assertFalse(call("directaddnew", body.replace("'planQty':91", "'planQty':0")).get("success").asBoolean());
        // A page id that no session holds is refused too; after all three calls the page still has
        // only plan 1.
        assertFalse(call("directaddnew", body.replace("PAGE", "closed")).get("success").asBoolean());
        assertEquals(1, view.getModel().getEntryEntity("planstoreentity").size());
    }

    @Test
    void dragMovesPlanAndAnswersCapacityOfBothPlaces() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        // Plan 1 moves from 12-17, shift 801 to 12-18, shift 802, with device 5002 and quantity
        // 100 instead of its old 10.
        JsonNode res = call("drag", "{'pageId':'PAGE','srcHeadId':'2026-12-17','tgtHeadId':'2026-12-18','srcCid':801,'tgtCid':802,"
                + "'tgtSeq':3,'planId':1,'resourceId':5002,'planQty':100,'treeId':601,'orderId':1001}");
        assertTrue(res.get("success").asBoolean(), res.toString());
        assertEquals("2026-12-18", res.get("schedule").get("headId").asText());
        assertEquals(802, planRow(1).getLong("planclass1_id"));
        assertEquals(5002, planRow(1).getLong("planresource1_id"));
        JsonNode capacity = res.get("capacity");
        // Capacity is answered for both places, source first. The old place drops to 0, and the
        // last entry, the new place, holds the moved plan's 100.
        assertEquals("2026-12-17", capacity.get(0).get("headId").asText());
        assertEquals(0, capacity.get(0).get("occupyQty").asInt());
        assertEquals(100, capacity.get(capacity.size() - 1).get("occupyQty").asInt());
    }

    @Test
    void dragAndDeleteRefuseLockedPlan() throws Exception {
        openPage();
        // Status B is lock, so drag and delete both fail the save-status check and the plan stays
        // in shift 801.
        addPlan(1, 1001, "B");
        assertFalse(call("drag", "{'pageId':'PAGE','srcHeadId':'2026-12-17','tgtHeadId':'2026-12-18','srcCid':801,'tgtCid':802,"
                + "'tgtSeq':3,'planId':1,'resourceId':5001,'planQty':10,'treeId':601,'orderId':1001}").get("success").asBoolean());
        assertFalse(call("delete", "{'pageId':'PAGE','headId':'2026-12-17','seq':1,'planId':1,'resourceId':5001,'cid':801,"
                + "'planQty':10,'treeId':601,'orderId':1001}").get("success").asBoolean());
        assertEquals(801, planRow(1).getLong("planclass1_id"));
    }

    @Test
    void deleteRemovesPlan() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        // The answer names the deleted plan and gives the capacity of its former place, now 0.
        JsonNode res = call("delete", "{'pageId':'PAGE','headId':'2026-12-17','seq':1,'planId':1,'resourceId':5001,'cid':801,"
                + "'planQty':10,'treeId':601,'orderId':1001}");
        assertTrue(res.get("success").asBoolean(), res.toString());
        assertEquals(1, res.get("deleteplanid").asLong());
        assertEquals(0, res.get("capacity").get(0).get("occupyQty").asInt());
        assertNull(planRow(1));
    }

    @Test
    void deleteAllRemovesPlans() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        addPlan(2, 1001, "A");
        // Both plans are in save status, so both go and the message type is success.
        JsonNode res = call("deleteall", "{'pageId':'PAGE','treeId':601,'schedules':[" + cell(1) + "," + cell(2) + "]}");
        assertEquals("[1,2]", res.get("successIds").toString());
        assertEquals("success", res.get("msgtype").asText());
        assertTrue(view.getModel().getEntryEntity("planstoreentity").isEmpty());
    }

    @Test
    void deleteAllKeepsLockedPlanAndTellsWhy() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        addPlan(2, 1001, "B");
        addPlan(3, 1001, "A");
        // Plan 2 is locked, so it is dropped from the batch with its reason while ids 1 and 3 go
        // through. The answer turns to warning, with a summary of 2 done and 1 failed before the
        // reason naming plan 2.
        JsonNode res = call("deleteall", "{'pageId':'PAGE','treeId':601,'schedules':[" + cell(1) + "," + cell(2) + "," + cell(3) + "]}");
        assertEquals("[1,3]", res.get("successIds").toString());
        assertEquals("warning", res.get("msgtype").asText());
        assertTrue(res.get("message").asText().startsWith("成功2条，失败1条。"), res.toString());
        assertTrue(res.get("message").asText().contains("排产计划2"), res.toString());
        assertEquals(1, view.getModel().getEntryEntity("planstoreentity").size());
    }

    @Test
    void copyScheduleAddsNewPlanInOtherCell() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        // The copy lands at 12-19, shift 802 under order 1001, so its material 2001 comes from the
        // order rather than from plan 1's 2009.
        JsonNode res = call("copySchedule", "{'pageId':'PAGE','treeId':601,'headId':'2026-12-19','seq':1,'cid':802,'orderId':1001,"
                + "'copySchedule':" + cell(1) + "}");
        assertTrue(res.get("success").asBoolean(), res.toString());
        DynamicObject copy = planRow(res.get("schedule").get("planId").asLong());
        assertEquals(1001, copy.getLong("planorder1_id"));
        assertEquals(2001, copy.getLong("planmateriel1_id"));
        assertEquals("2026-12-19", DateUtils.formatDate(copy.getDate("plandate1"), "yyyy-MM-dd"));
        assertEquals(2, view.getModel().getEntryEntity("planstoreentity").size());
    }

    @Test
    void copyScheduleOfHandMadePlanCarriesItsMaterialAndRefusesMissingPlan() throws Exception {
        openPage();
        // Order 0 matches no order row, so the copy takes material, units and organization from
        // the source plan.
        addPlan(1, 0, "A");
        JsonNode res = call("copySchedule", "{'pageId':'PAGE','treeId':601,'headId':'2026-12-19','seq':1,'cid':802,'orderId':0,"
                + "'copySchedule':" + cell(1) + "}");
        DynamicObject copy = planRow(res.get("schedule").get("planId").asLong());
        assertEquals(0, copy.getLong("planorder1_id"));
        assertEquals(2009, copy.getLong("planmateriel1_id"));
        assertEquals(3009, copy.getLong("planunit1_id"));
        assertEquals(3008, copy.getLong("planbaseunit1_id"));
        assertEquals(4009, copy.getLong("planproductorg1_id"));
        // cell(7) names a plan that is not on the page, so there is nothing to copy from.
        assertFalse(call("copySchedule", "{'pageId':'PAGE','treeId':601,'headId':'2026-12-19','seq':1,'cid':802,'orderId':0,"
                + "'copySchedule':" + cell(7) + "}").get("success").asBoolean());
    }

    @Test
    void updateLockStatusLocksAndUnlocks() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        // Target B locks a saved plan; target A then unlocks it.
        assertEquals("[1]", call("updatelockstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'B','schedules':[" + cell(1) + "]}")
                .get("successIds").toString());
        assertEquals("B", planRow(1).getString("planstatus1"));
        call("updatelockstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'A','schedules':[" + cell(1) + "]}");
        assertEquals("A", planRow(1).getString("planstatus1"));
    }

    @Test
    void updateLockStatusRefusesLockedPlan() throws Exception {
        openPage();
        addPlan(1, 1001, "B");
        // Locking needs save status, so a plan already at B fails and the message names plan 1.
        JsonNode res = call("updatelockstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'B','schedules':[" + cell(1) + "]}");
        assertFalse(res.get("success").asBoolean());
        assertTrue(res.get("errormsg").asText().contains("排产计划1"), res.toString());
    }

    @Test
    void updateDropStatusReleasesAndCancels() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        // Target C drops a saved plan; target A cancels the drop.
        JsonNode res = call("updatedropstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'C','schedules':[" + cell(1) + "]}");
        assertEquals("[1]", res.get("successIds").toString());
        assertEquals("C", planRow(1).getString("planstatus1"));
        call("updatedropstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'A','schedules':[" + cell(1) + "]}");
        assertEquals("A", planRow(1).getString("planstatus1"));
    }

    @Test
    void updateDropStatusCountsOnlyPlansThatChanged() throws Exception {
        openPage();
        addPlan(1, 1001, "A");
        addPlan(2, 1001, "C");
        // Plan 2 is already dropped, so only plan 1's status changes; it alone is reported, and
        // the answer is a warning.
        JsonNode res = call("updatedropstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'C','schedules':[" + cell(1) + "," + cell(2) + "]}");
        assertEquals("[1]", res.get("successIds").toString());
        assertEquals("warning", res.get("msgtype").asText());
    }

    @Test
    void updateDropStatusGivesUpWhenThePageNeverAnswers() throws Exception {
        // The page is opened by hand, without the example's poller, so nothing writes the plan
        // entry or the result key.
        view = new FormView("test" + PAGES.incrementAndGet(), new DataModel());
        SessionManager.getCurrent().addView(view);
        // the page's background takes the release but fails before it writes the result
        ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();
        // Only the multi key is removed; no pageId_opres is ever written, and plan 1 is not on
        // this page in any case.
        background.scheduleWithFixedDelay(() -> AppCache.get("pfcs").remove(view.getPageId() + "_multi"), 200, 200, TimeUnit.MILLISECONDS);
        // The answer must come back within call's 45-second read timeout, with no ids and a
        // warning.
        JsonNode res = call("updatedropstatus", "{'pageId':'PAGE','treeId':601,'targetStatus':'C','schedules':[" + cell(1) + "]}");
        // Stops the background remover once the answer is in.
        background.shutdown();
        assertEquals("[]", res.get("successIds").toString());
        assertEquals("warning", res.get("msgtype").asText());
    }
}
