/*
 * Stands up a runnable schedule bench outside the host: main opens page "bench", fills its order
 * entry with two production orders and its shift entry with two shifts, then serves the controller
 * over HTTP. openPage registers a page in the current session and starts a poller that calls
 * processCacheModel on it every 200 ms, so requests left in the application cache under that
 * page's id get written to its plan entry. serve maps each annotated controller method to a path
 * under the class's base mapping. The test reuses openPage, row and serve, passing port 0.
 */
package kd.mmc.pfcs.example;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.kwc.v1.annotation.GetMapping;
import kd.bos.kwc.v1.annotation.PostMapping;
import kd.bos.kwc.v1.annotation.RequestMapping;
import kd.bos.mvc.SessionManager;
import kd.mmc.pfcs.formplugin.schedulebench.ScheduleBenchViewService;
import kd.mmc.pfcs.kwc.v1.controller.SchedulePlanByDateController;

/**
 * The start: does the host's part. Opens the bench page "bench" with two production orders and two shifts,
 * has the page apply the cached writes every 200 ms, and serves the controller on http://127.0.0.1:8080 (-Dport=N).
 */
public class ScheduleBenchExample {

    /**
     * One mapper is shared by every handler, both for reading request bodies and for writing
     * results.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        IFormView view = openPage("bench");
        view.getModel().getEntryEntity("planentity").add(row("plandataid", 1001L, "planmateriel_id", 2001L, "planunit_id", 3001L,
                "planbaseunit_id", 3001L, "planproductorg_id", 4001L, "planresource_id", 5001L, "planqty", new BigDecimal("100")));
        view.getModel().getEntryEntity("planentity").add(row("plandataid", 1002L, "planmateriel_id", 2002L, "planunit_id", 3002L,
                "planbaseunit_id", 3002L, "planproductorg_id", 4001L, "planresource_id", 5002L, "planqty", new BigDecimal("50")));
        view.getModel().getEntryEntity("classentity").add(row("classdataid", 801L, "classindex", 1));
        view.getModel().getEntryEntity("classentity").add(row("classdataid", 802L, "classindex", 2));
        // The port comes from the system property port, or 8080 when it is unset; the printed port
        // is read back from the bound address.
        HttpServer server = serve(Integer.getInteger("port", 8080));
        System.out.println("Schedule bench on http://127.0.0.1:" + server.getAddress().getPort()
                + "/kd/pfcs/schedule/param, pageId " + view.getPageId());
    }

    /**
     * Opens a bench page in the session and has it apply the cached writes every 200 ms.
     */
    public static IFormView openPage(String pageId) {
        IFormView view = new FormView(pageId, new DataModel());
        SessionManager.getCurrent().addView(view);
        ScheduleBenchViewService viewService = new ScheduleBenchViewService();
        // Each page gets its own single-thread executor. The first run comes 200 ms after opening
        // and each later one 200 ms after the previous run ends, so runs for one page never
        // overlap. An exception thrown by processCacheModel stops all later runs for that page,
        // and the executor's non-daemon thread keeps the process alive after main returns.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(() -> viewService.processCacheModel(view), 200, 200, TimeUnit.MILLISECONDS);
        return view;
    }

    /**
     * A row of the page's model from field names and values, in turn.
     */
    public static DynamicObject row(Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject();
        // Expects an even count of arguments, alternating a String field name and its value; e.g.
        // row("classdataid", 801L, "classindex", 1) sets two fields.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Serves each mapped method of the controller: a POST's JSON body is its @RequestBody map, its result goes back as JSON.
     */
    public static HttpServer serve(int port) throws IOException {
        // Binds to loopback only; port 0 asks the system for a free port, which the test reads
        // back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Object controller = new SchedulePlanByDateController();
        // The class-level mapping is the prefix that each method's own mapping value is appended
        // to.
        String base = controller.getClass().getAnnotation(RequestMapping.class).value();
        // getMethods lists public methods, inherited ones included; a method without either
        // mapping is skipped.
        for (Method method : controller.getClass().getMethods()) {
            GetMapping get = method.getAnnotation(GetMapping.class);
            PostMapping post = method.getAnnotation(PostMapping.class);
            if (get == null && post == null) {
                continue;
            }
            // A method that carries both annotations is served as GET only.
            String httpMethod = get != null ? "GET" : "POST";
            server.createContext(base + (get != null ? get.value() : post.value()), exchange -> {
                byte[] body = new byte[0];
                int status = 405;
                // A request made with the other HTTP method gets 405 and an empty body.
                if (httpMethod.equals(exchange.getRequestMethod())) {
                    // A method without parameters is called with no arguments; any other method
                    // gets the parsed JSON body as its one argument, so each mapped method takes
                    // at most one parameter, a Map.
                    Object[] args = method.getParameterCount() == 0 ? new Object[0]
                            : new Object[]{JSON.readValue(exchange.getRequestBody(), Map.class)};
                    try {
                        body = JSON.writeValueAsBytes(method.invoke(controller, args));
                    } catch (ReflectiveOperationException e) {
                        // A failing invocation surfaces as an IOException before any response
                        // headers are sent.
                        throw new IOException(e);
                    }
                    status = 200;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                // A length of -1 means no response body. Only the 405 path leaves the body empty,
                // since Jackson writes at least one byte for any result, null included.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                // Closing the response stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }
}
