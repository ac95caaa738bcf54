/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's calls from its own state (agents, their tokens and tasks, the
 * fleet's billing plan, translations), loaded from a JSON data file and changed by the calls.
 */
package com.obvalin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBackend {
    // The status codes of the app's Codes.StatusCode.
    static final int OK = 200, SHOW_ERROR_MESSAGE = 201, PARAMETER_MISSING = 100, INVALID_ACCESS_TOKEN = 101,
            BILLING_PLAN_EXPIRED = 102, TASK_DELETED = 103, PICK_UP_INCOMPLETE = 104;
    // The task statuses of the app's Constants.TaskStatus that answer an offered task.
    static final int ASSIGNED = 0, STARTED = 1, SUCCESSFUL = 2, FAILED = 3, ARRIVED = 4, UNASSIGNED = 6, ACCEPTED = 7,
            DECLINED = 8, CANCELED = 9, ACKNOWLEDGED = 10, OK_STATUS = 11;

    private final JsonObject data;
    private HttpServer server;
    private int lastDetailId;
    private final Map<String, byte[]> files = new HashMap<>();

    public StandInBackend(JsonObject data) {
        this.data = data;
    }

    public static JsonObject load(Path dataFile) throws IOException {
        return JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    /**
     * Starts listening on 127.0.0.1 at the port (0 for a free one) and returns the base URL.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject getData() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/upload/") || path.startsWith("/files/")) {
            fileStore(exchange, path, request, contentType);
            return;
        }
        Map<String, String> params = contentType.startsWith("multipart/form-data")
                ? parseMultipart(request, contentType.substring(contentType.indexOf("boundary=") + 9))
                : contentType.startsWith("application/json") ? parseJson(new String(request, StandardCharsets.UTF_8))
                : parseForm(new String(request, StandardCharsets.UTF_8));
        JsonObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), params);
        } catch (RuntimeException e) {
            answer = reply(PARAMETER_MISSING, String.valueOf(e.getMessage()), null);
        }
        // A queued offline item's id comes back with the answer to its request.
        if (params.containsKey("app_id") && answer.has("status")) answer.addProperty("app_id", params.get("app_id"));
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, Map<String, String> params) {
        switch (path) {
            case "/fleet/login":
                return login(agentByEmail(required(params, "email")), params.get("password"));
            case "/fleet/access_token_login":
                return login(agentByToken(required(params, "access_token")), null);
            case "/fleet/logout": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                agent.remove("access_token");
                return reply(OK, "Logged out", null);
            }
            case "/fleet/forgot_password": {
                JsonObject agent = agentByEmail(required(params, "email"));
                if (agent == null) return reply(SHOW_ERROR_MESSAGE, "No agent is registered with this email.", null);
                return reply(OK, "Password reset instructions have been sent to " + agent.get("email").getAsString() + ".", null);
            }
            case "/fleet/update_location": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                if (!agent.has("location_trail")) agent.add("location_trail", new JsonArray());
                agent.getAsJsonArray("location_trail").addAll(JsonParser.parseString(required(params, "location")).getAsJsonArray());
                return reply(OK, "Location updated", null);
            }
            case "/get_translations": {
                JsonObject translations = data.getAsJsonObject("translations");
                JsonObject strings = translations == null ? null : translations.getAsJsonObject(required(params, "lang"));
                JsonObject translation = new JsonObject();
                translation.add("strings", strings == null ? new JsonObject() : strings);
                return reply(OK, "Translations", translation);
            }
            case "/fleet/update_consent": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                agent.getAsJsonObject("fleetInfo").addProperty("termsAndCondition", Integer.parseInt(required(params, "terms_and_conditions")));
                return reply(OK, "Consent saved", null);
            }
            case "/task/view_for_date":
                return tasksForDate(params);
            case "/maps/directions":
                return directions(required(params, "origin"), required(params, "destination"));
            case "/maps/search":
                return places(required(params, "text"), null);
            case "/maps/place_details":
                return places(null, required(params, "placeId"));
            case "/task/new_tasks":
                return newTasks(params);
            case "/task/change_status":
            case "/task/agent_change_status":
                return changeStatus(params);
            case "/task/view_via_id": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject task = taskOf(agent, required(params, "job_id"));
                if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
                JsonArray tasks = new JsonArray();
                tasks.add(shown(task));
                return reply(OK, "Task", tasks);
            }
            case "/task/add_details":
            case "/task/update_details":
            case "/task/delete_details":
                return taskDetail(path, params);
            case "/task/update_custom_fields":
                return updateCustomField(params);
            case "/task/update_custom_field_file": {
                // An image kept offline for a custom field comes as the file itself, stored as an upload is.
                String name = "/files/custom_fields/" + UUID.randomUUID() + ".jpg";
                files.put(name, required(params, "custom_image").getBytes(StandardCharsets.ISO_8859_1));
                Map<String, String> field = new HashMap<>(params);
                field.put("label", required(params, "custom_field_label"));
                field.put("data", "");
                field.put("custom_url", "http://127.0.0.1:" + server.getAddress().getPort() + name);
                return updateCustomField(field);
            }
            case "/task/offline_data":
                return offlineData(params);
            case "/task/edit":
                for (JsonElement element : JsonParser.parseString(required(params, "custom_fields")).getAsJsonArray()) {
                    Map<String, String> field = new HashMap<>(params);
                    element.getAsJsonObject().entrySet().forEach(entry -> field.put(entry.getKey(), entry.getValue().getAsString()));
                    JsonObject answer = updateCustomField(field);
                    if (answer.get("status").getAsInt() != OK) return answer;
                }
                return reply(OK, "Task edited", null);
            case "/task/update_table_fields":
                return updateTableField(params);
            case "/task/mask_call": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject task = taskOf(agent, required(params, "job_id"));
                if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
                if (!task.has("isMaskingEnabled") || !task.get("isMaskingEnabled").getAsBoolean() || !task.has("phoneNumber"))
                    return reply(SHOW_ERROR_MESSAGE, "This task has no masked number to call.", null);
                JsonObject call = new JsonObject();
                call.addProperty("agent", agent.get("email").getAsString());
                call.addProperty("customer", task.get("phoneNumber").getAsString());
                if (!task.has("mask_calls")) task.add("mask_calls", new JsonArray());
                task.getAsJsonArray("mask_calls").add(call);
                return reply(OK, "You will get a call that connects you to the customer.", null);
            }
            case "/task/export_pdf": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject task = taskOf(agent, required(params, "job_id"));
                if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
                String name = "/files/exports/task_" + task.get("job_id").getAsString() + ".pdf";
                files.put(name, pdf("Task " + task.get("job_id").getAsString(), "Customer: " + text(task, "customerName"),
                        "Address: " + text(task, "jobAddress"), "Time: " + text(task, "job_time"), "Status: " + text(task, "job_status")));
                return reply(OK, "Exported", new com.google.gson.JsonPrimitive("http://127.0.0.1:" + server.getAddress().getPort() + name));
            }
            case "/task/related": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                String relationship = required(params, "pickup_delivery_relationship");
                JsonArray related = new JsonArray();
                for (JsonElement task : agent.getAsJsonArray("tasks"))
                    if (relationship.equals(text(task.getAsJsonObject(), "pickup_delivery_relationship"))) related.add(shown(task.getAsJsonObject()));
                return reply(OK, "Related tasks", related);
            }
            case "/task/extras": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject task = taskOf(agent, required(params, "job_id"));
                if (task == null || task.get("job_status").getAsInt() != SUCCESSFUL)
                    return reply(SHOW_ERROR_MESSAGE, "Only a completed task has an invoice.", null);
                JsonObject extras = new JsonObject();
                extras.addProperty("invoice_html", invoice(task));
                return extras;
            }
            case "/task/verify_otp": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject task = taskOf(agent, required(params, "job_id"));
                if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
                if (!task.has("otp") || !task.get("otp").getAsString().equals(required(params, "otp")))
                    return reply(SHOW_ERROR_MESSAGE, "The OTP is not correct.", null);
                task.addProperty("isOtpNotVerified", false);
                return reply(OK, "OTP verified", null);
            }
            case "/fleet/signup":
                return signUp(params);
            case "/fleet/verify_otp": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                if (!agent.has("otp") || !agent.get("otp").getAsString().equals(required(params, "otp")))
                    return reply(SHOW_ERROR_MESSAGE, "The code is not correct.", null);
                agent.remove("otp");
                JsonObject fleetInfo = agent.getAsJsonObject("fleetInfo");
                // A confirmed agent fills the fleet's sign-up template next, if it has one.
                JsonElement template = fleetInfo.get("signup_template_data");
                fleetInfo.addProperty("registration_status", template != null && template.isJsonArray() && template.getAsJsonArray().size() > 0 ? 3 : 1);
                JsonObject answered = new JsonObject();
                answered.add("registration_status", fleetInfo.get("registration_status"));
                return reply(OK, "Phone confirmed", answered);
            }
            case "/fleet/resend_otp": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                if (!agent.has("otp")) return reply(SHOW_ERROR_MESSAGE, "The phone is already confirmed.", null);
                agent.addProperty("otp", newOtp());
                return reply(OK, "A new code has been sent to " + agent.get("phone").getAsString() + ".", null);
            }
            case "/fleet/capacity":
                return capacity(params);
            case "/fleet/notifications": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                return reply(OK, "Notifications", agent.has("notifications") ? agent.get("notifications") : new JsonArray());
            }
            case "/fleet/availability":
                return availability(params);
            case "/fleet/update_availability":
                return updateAvailability(params);
            case "/fleet/register_paytm_account":
                return payoutDetails(params);
            case "/fleet/stripe_details":
                return stripeDetails(params);
            case "/fleet/weekly_job_report":
                return weeklyJobReport(params);
            case "/fleet/wallet":
                return wallet(params);
            case "/task/view_tasks_for_month": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                String month = String.format("%s-%02d", required(params, "year"), Integer.parseInt(required(params, "month")));
                Map<String, Integer> counts = new java.util.TreeMap<>();
                for (JsonElement task : agent.getAsJsonArray("tasks"))
                    if (text(task.getAsJsonObject(), "job_time").startsWith(month)) counts.merge(text(task.getAsJsonObject(), "job_time").substring(0, 10), 1, Integer::sum);
                JsonArray days = new JsonArray();
                counts.forEach((date, count) -> {
                    JsonObject day = new JsonObject();
                    day.addProperty("date", date);
                    day.addProperty("task_count", count);
                    days.add(day);
                });
                return reply(OK, "Tasks for month", days);
            }
            case "/fleet/incentives":
                return incentives(params);
            case "/fleet/heat_map":
                return heatMap(params);
            case "/task/created":
                return createdTasks(params);
            case "/fleet/update_profile_image":
                return profileImage(params);
            case "/fleet/teams_on_signup": {
                if (agentByToken(required(params, "access_token")) == null) return invalidToken();
                JsonObject teams = new JsonObject();
                teams.add("teams", data.has("teams") ? data.get("teams") : new JsonArray());
                return reply(OK, "Teams", teams);
            }
            case "/fleet/submit_signup_template":
                return submitSignupTemplate(params);
            case "/fleet/acknowledge_signup_verification": {
                JsonObject agent = agentByToken(required(params, "access_token"));
                if (agent == null) return invalidToken();
                JsonObject fleetInfo = agent.getAsJsonObject("fleetInfo");
                if (fleetInfo.get("registration_status").getAsInt() != 7)
                    return reply(SHOW_ERROR_MESSAGE, "Your sign-up has not been accepted yet.", null);
                fleetInfo.addProperty("registration_status", 1);
                return login(agent, null);
            }
            default:
                return reply(SHOW_ERROR_MESSAGE, "Unknown call " + path, null);
        }
    }

    /**
     * Checks the password (when one is given) and the fleet's billing plan, then issues a token
     * unless the agent already holds one, and answers with the login data.
     */
    private JsonObject login(JsonObject agent, String password) {
        if (password != null && (agent == null || !password.equals(agent.get("password").getAsString())))
            return reply(SHOW_ERROR_MESSAGE, "The email or password is incorrect.", null);
        if (agent == null)
            return invalidToken();
        JsonObject billing = data.getAsJsonObject("billing");
        if (billing == null || !billing.get("plan_paid").getAsBoolean())
            return reply(BILLING_PLAN_EXPIRED, "The billing plan of your fleet has expired. Please contact your fleet manager.", null);
        if (!agent.has("access_token"))
            agent.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject fleetInfo = agent.getAsJsonObject("fleetInfo").deepCopy();
        fleetInfo.addProperty("access_token", agent.get("access_token").getAsString());
        if (fleetInfo.has("isTaxiTask") && fleetInfo.get("isTaxiTask").getAsBoolean()) taxiTasks(agent, fleetInfo);
        for (String key : new String[]{"name", "email", "phone"}) fleetInfo.add(key, agent.get(key));
        JsonArray fleets = new JsonArray();
        fleets.add(fleetInfo);
        JsonObject loginData = new JsonObject();
        loginData.add("fleetInfo", fleets);
        loginData.add("popup", data.get("popup"));
        return reply(OK, "Logged in", loginData);
    }

    /**
     * The agent's tasks on the date: tasks of one route in one group, in route order; a pickup and
     * its delivery (one pickup_delivery_relationship) in one group; every other task alone.
     */
    private JsonObject tasksForDate(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        String date = required(params, "date");
        JsonArray groups = new JsonArray();
        Map<String, JsonArray> routes = new java.util.LinkedHashMap<>();
        Map<String, JsonArray> related = new HashMap<>();
        JsonArray tasks = agent.getAsJsonArray("tasks");
        if (tasks != null) {
            for (JsonElement task : tasks) {
                JsonObject shown = shown(task.getAsJsonObject());
                if (!shown.get("job_time").getAsString().startsWith(date)) continue;
                if (shown.has("route_id")) {
                    routes.computeIfAbsent(shown.get("route_id").getAsString(), id -> new JsonArray()).add(shown);
                } else if (shown.has("pickup_delivery_relationship")) {
                    related.computeIfAbsent(shown.get("pickup_delivery_relationship").getAsString(), id -> {
                        JsonArray group = new JsonArray();
                        groups.add(group);
                        return group;
                    }).add(shown);
                } else {
                    JsonArray group = new JsonArray();
                    group.add(shown);
                    groups.add(group);
                }
            }
        }
        JsonObject fullDay = new JsonObject();
        JsonArray routed = new JsonArray();
        routes.values().forEach(routed::add);
        fullDay.add("routed_tasks", routed);
        fullDay.add("data", groups);
        return reply(OK, "Tasks", fullDay);
    }

    /**
     * The groups of tasks offered to the agent whose answer time has not run out. An offer's time
     * starts when it is first fetched.
     */
    private JsonObject newTasks(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonArray groups = new JsonArray();
        JsonArray offers = agent.getAsJsonArray("offers");
        long now = System.currentTimeMillis();
        if (offers != null) {
            for (JsonElement element : offers) {
                JsonObject offer = element.getAsJsonObject();
                if (!offer.has("offered_at")) offer.addProperty("offered_at", now);
                long timeLeft = offer.get("window_seconds").getAsLong() - (now - offer.get("offered_at").getAsLong()) / 1000;
                if (timeLeft <= 0) continue;
                JsonArray group = new JsonArray();
                for (JsonElement task : offer.getAsJsonArray("tasks")) {
                    JsonObject newTask = task.getAsJsonObject().deepCopy();
                    newTask.addProperty("time_left_in_seconds", timeLeft);
                    newTask.addProperty("parentJobTimer", timeLeft);
                    newTask.addProperty("accept_button", offer.get("accept_button").getAsString());
                    newTask.addProperty("nextPositiveStatusNotification", offer.get("accept_button").getAsInt() == 0 ? ACKNOWLEDGED
                            : offer.get("accept_button").getAsInt() == 2 ? OK_STATUS : ACCEPTED);
                    newTask.addProperty("nextNegativeStatusNotification", DECLINED);
                    group.add(newTask);
                }
                groups.add(group);
            }
        }
        JsonObject newTaskData = new JsonObject();
        newTaskData.add("newTasks", groups);
        return reply(OK, "New tasks", newTaskData);
    }

    /**
     * Answers an offer (the whole group of its first task: accepted groups join the agent's tasks,
     * declined ones are dropped) or sets the status of one of the agent's tasks.
     */
    private JsonObject changeStatus(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        String jobId = required(params, "job_id");
        int status = Integer.parseInt(required(params, "job_status"));
        JsonArray offers = agent.getAsJsonArray("offers");
        for (int i = 0; offers != null && i < offers.size(); i++) {
            JsonArray tasks = offers.get(i).getAsJsonObject().getAsJsonArray("tasks");
            if (!tasks.get(0).getAsJsonObject().get("job_id").getAsString().equals(jobId)) continue;
            offers.remove(i);
            if (status == ACCEPTED || status == ACKNOWLEDGED || status == OK_STATUS) {
                for (JsonElement task : tasks) {
                    task.getAsJsonObject().addProperty("job_status", status);
                    agent.getAsJsonArray("tasks").add(task);
                }
            }
            return reply(OK, "Status changed", null);
        }
        JsonObject task = taskOf(agent, jobId);
        if (task == null)
            return reply(TASK_DELETED, "This task has been deleted.", null);
        int current = task.get("job_status").getAsInt();
        if (!canFollow(current, status))
            return reply(SHOW_ERROR_MESSAGE, "The task can't move from its current status to this one.", null);
        if ((status == FAILED || status == CANCELED) && !params.containsKey("reason"))
            return reply(PARAMETER_MISSING, "Please give a reason.", null);
        JsonObject fleetInfo = agent.getAsJsonObject("fleetInfo");
        if (task.has("otp") && fleetInfo.has("verify_otp_before_job_status")
                && fleetInfo.get("verify_otp_before_job_status").getAsInt() == status
                && (!task.has("isOtpNotVerified") || task.get("isOtpNotVerified").getAsBoolean()))
            return reply(SHOW_ERROR_MESSAGE, "The customer's OTP must be verified first.", null);
        // A delivery starts only once its linked pickup is done.
        JsonObject pickup = status == STARTED && task.has("pickup_job_id") ? taskOf(agent, task.get("pickup_job_id").getAsString()) : null;
        int pickupStatus = pickup == null ? SUCCESSFUL : pickup.get("job_status").getAsInt();
        if (pickupStatus != SUCCESSFUL && pickupStatus != FAILED && pickupStatus != DECLINED && pickupStatus != CANCELED) {
            JsonObject pickupJob = new JsonObject();
            pickupJob.add("job_id", pickup.get("job_id"));
            return reply(PICK_UP_INCOMPLETE, "The pickup is not completed.", pickupJob);
        }
        task.addProperty("job_status", status);
        JsonObject history = new JsonObject();
        history.addProperty("id", String.valueOf(task.getAsJsonArray("task_history") == null ? 1 : task.getAsJsonArray("task_history").size() + 1));
        history.addProperty("type", "state_changed");
        history.addProperty("description", "Status changed to " + status + (params.containsKey("reason") ? ": " + params.get("reason") : ""));
        history.addProperty("creation_datetime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        if (!task.has("task_history")) task.add("task_history", new JsonArray());
        task.getAsJsonArray("task_history").add(history);
        return reply(OK, "Status changed", status == SUCCESSFUL ? earnings(task) : null);
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    /**
     * What a task earns, from its data: the agent's items ("earnings") and the customer's
     * ("customer_charges"), each as display_name and value, with the agent's total.
     */
    private static JsonObject earnings(JsonObject task) {
        JsonObject report = new JsonObject();
        report.add("formula_fields", task.has("earnings") ? task.get("earnings") : new JsonArray());
        report.add("customer_formula_fields", task.has("customer_charges") ? task.get("customer_charges") : new JsonArray());
        report.addProperty("total_fields", String.format(java.util.Locale.ROOT, "%.2f", total(report.getAsJsonArray("formula_fields"))));
        return report;
    }

    private static double total(JsonArray items) {
        double total = 0;
        for (JsonElement item : items) total += item.getAsJsonObject().get("value").getAsDouble();
        return total;
    }

    /**
     * The invoice page of a completed task: the customer's charges and their total.
     */
    private static String invoice(JsonObject task) {
        StringBuilder rows = new StringBuilder();
        JsonArray charges = task.has("customer_charges") ? task.getAsJsonArray("customer_charges") : new JsonArray();
        for (JsonElement charge : charges)
            rows.append("<tr><td>").append(text(charge.getAsJsonObject(), "display_name")).append("</td><td>")
                    .append(text(charge.getAsJsonObject(), "value")).append("</td></tr>");
        return "<html><body><h1>Invoice for task " + text(task, "job_id") + "</h1><p>" + text(task, "customerName") + ", "
                + text(task, "jobAddress") + "</p><table>" + rows + "<tr><th>Total</th><th>"
                + String.format(java.util.Locale.ROOT, "%.2f", total(charges)) + "</th></tr></table></body></html>";
    }

    /**
     * A one-page PDF with the lines of text.
     */
    private static byte[] pdf(String... lines) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String line : lines) content.append(" (").append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        content.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The statuses a task may move to from its current one: an open task may be accepted,
     * started, declined or canceled; a started one may arrive, succeed, fail or be canceled; an
     * arrived one may succeed, fail or be canceled; a finished one stays as it is.
     */
    private static boolean canFollow(int current, int next) {
        switch (current) {
            case ASSIGNED: case UNASSIGNED: case ACCEPTED: case ACKNOWLEDGED: case OK_STATUS:
                return next == ACCEPTED || next == ACKNOWLEDGED || next == OK_STATUS || next == STARTED || next == DECLINED || next == CANCELED;
            case STARTED:
                return next == ARRIVED || next == SUCCESSFUL || next == FAILED || next == CANCELED;
            case ARRIVED:
                return next == SUCCESSFUL || next == FAILED || next == CANCELED;
            default:
                return false;
        }
    }

    /**
     * A task as the agent's app sees it: the customer's OTP stays on the server.
     */
    private static JsonObject shown(JsonObject task) {
        JsonObject shown = task.deepCopy();
        shown.remove("otp");
        return shown;
    }

    private static JsonObject taskOf(JsonObject agent, String jobId) {
        for (JsonElement task : agent.getAsJsonArray("tasks")) {
            if (task.getAsJsonObject().get("job_id").getAsString().equals(jobId))
                return task.getAsJsonObject();
        }
        return null;
    }

    /**
     * A route from the origin to the destination ("lat,lng" each): the straight line between them
     * in ten steps, as no road map can be had here.
     */
    private static JsonObject directions(String origin, String destination) {
        String[] from = origin.split(","), to = destination.split(",");
        double fromLat = Double.parseDouble(from[0]), fromLng = Double.parseDouble(from[1]);
        double toLat = Double.parseDouble(to[0]), toLng = Double.parseDouble(to[1]);
        JsonArray points = new JsonArray();
        for (int i = 0; i <= 10; i++) {
            JsonArray point = new JsonArray();
            point.add(fromLat + (toLat - fromLat) * i / 10);
            point.add(fromLng + (toLng - fromLng) * i / 10);
            points.add(point);
        }
        JsonObject route = new JsonObject();
        route.add("points", points);
        return reply(OK, "Route", route);
    }

    /**
     * The places of the data file whose name or address holds the text, or the details (with the
     * position) of the one with the id.
     */
    private JsonObject places(String text, String placeId) {
        JsonArray predictions = new JsonArray();
        for (JsonElement element : data.has("places") ? data.getAsJsonArray("places") : new JsonArray()) {
            JsonObject place = element.getAsJsonObject();
            String name = text(place, "name"), address = text(place, "address");
            JsonObject prediction = new JsonObject();
            prediction.addProperty("placeID", text(place, "place_id"));
            prediction.addProperty("name", name);
            prediction.addProperty("address", address);
            if (placeId != null && placeId.equals(text(place, "place_id"))) {
                JsonObject latLng = new JsonObject(), location = new JsonObject();
                latLng.add("latitude", place.get("lat"));
                latLng.add("longitude", place.get("lng"));
                location.addProperty("add", name + ", " + address);
                location.add("latLng", latLng);
                prediction.add("location", location);
                return prediction;
            }
            if (text != null && (name + " " + address).toLowerCase().contains(text.toLowerCase())) predictions.add(prediction);
        }
        if (placeId != null) return reply(SHOW_ERROR_MESSAGE, "No such place.", null);
        JsonObject autoComplete = new JsonObject();
        autoComplete.add("predictions", predictions);
        return autoComplete;
    }

    private JsonObject agentByEmail(String email) {
        for (JsonElement agent : data.getAsJsonArray("agents")) {
            if (agent.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email.trim()))
                return agent.getAsJsonObject();
        }
        return null;
    }

    private JsonObject agentByToken(String token) {
        for (JsonElement agent : data.getAsJsonArray("agents")) {
            JsonElement agentToken = agent.getAsJsonObject().get("access_token");
            if (agentToken != null && agentToken.getAsString().equals(token))
                return agent.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject invalidToken() {
        return reply(INVALID_ACCESS_TOKEN, "Your session has expired. Please sign in again.", null);
    }

    private static JsonObject reply(int status, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.add("data", data == null ? new JsonObject() : data);
        return reply;
    }

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null) throw new IllegalArgumentException("Parameter missing: " + key);
        return value;
    }

    /**
     * The file store: an upload (the "file" part of a multipart form) is kept under the folder it
     * is sent to, and its address is the answer; that address serves the file back.
     */
    private void fileStore(HttpExchange exchange, String path, byte[] request, String contentType) throws IOException {
        byte[] body;
        int code = 200;
        if (path.startsWith("/upload/")) {
            String text = new String(request, StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]+)\"[^\\r]*\r\n(?:[^\r]*\r\n)*\r\n").matcher(text);
            String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            if (!file.find()) {
                body = "No file".getBytes(StandardCharsets.UTF_8);
                code = 400;
            } else {
                String name = "/files/" + path.substring("/upload/".length()) + "/" + (++lastDetailId) + "_" + file.group(1);
                files.put(name, text.substring(file.end(), text.indexOf(boundary, file.end())).getBytes(StandardCharsets.ISO_8859_1));
                body = ("http://127.0.0.1:" + server.getAddress().getPort() + name).getBytes(StandardCharsets.UTF_8);
            }
        } else if (files.containsKey(path)) {
            body = files.get(path);
        } else {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            code = 404;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public byte[] file(String url) {
        return files.get(url.substring(url.indexOf("/files/")));
    }

    /**
     * Keeps a note, barcode, image or signature in the task's history: added as a new entry,
     * updated or deleted by its id.
     */
    private JsonObject taskDetail(String path, Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject task = taskOf(agent, required(params, "job_id"));
        if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
        if (!task.has("task_history")) task.add("task_history", new JsonArray());
        JsonArray history = task.getAsJsonArray("task_history");
        JsonObject entry = null;
        if (!path.equals("/task/add_details")) {
            String id = required(params, "id");
            for (int i = 0; i < history.size(); i++) {
                if (history.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                    entry = history.get(i).getAsJsonObject();
                    if (path.equals("/task/delete_details")) history.remove(i);
                }
            }
            if (entry == null) return reply(SHOW_ERROR_MESSAGE, "No such entry in the task's history.", null);
            if (path.equals("/task/delete_details")) return reply(OK, "Deleted", null);
        } else {
            entry = new JsonObject();
            entry.addProperty("id", "d" + (++lastDetailId));
            entry.addProperty("creation_datetime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
            history.add(entry);
        }
        entry.addProperty("type", required(params, "type"));
        entry.addProperty("description", params.containsKey("image") ? params.get("image") : params.getOrDefault("text", ""));
        if (params.containsKey("extra_fields")) entry.addProperty("extra_fields", params.get("extra_fields"));
        JsonObject inserted = new JsonObject();
        inserted.addProperty("insertedID", entry.get("id").getAsString());
        return reply(OK, "Saved", inserted);
    }

    /**
     * Sets the value the agent entered in one of the task's custom fields, checked by the field's
     * type.
     */
    private JsonObject updateCustomField(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject task = taskOf(agent, required(params, "job_id"));
        if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
        String label = required(params, "label"), value = required(params, "data");
        JsonObject fields = task.getAsJsonObject("fields");
        JsonObject field = fields == null ? null : fieldOf(fields.getAsJsonArray("custom_field"), label);
        if (field != null && params.containsKey("child_label")) {
            JsonArray childFields = new JsonArray();
            for (JsonElement childItem : field.has("childItemList") ? field.getAsJsonArray("childItemList") : new JsonArray())
                childFields.addAll(childItem.getAsJsonObject().getAsJsonArray("items"));
            field = fieldOf(childFields, params.get("child_label"));
        }
        if (field == null) return reply(SHOW_ERROR_MESSAGE, "The task has no field " + label + ".", null);
        String type = field.has("data_type") ? field.get("data_type").getAsString() : "Text";
        if (params.containsKey("custom_url") || "delete".equals(params.get("status")))
            return updateCustomFieldFile(field, type, params);
        boolean valid = value.isEmpty()
                || type.equals("Number") && value.matches("-?\\d+(\\.\\d+)?")
                || type.equals("Email") && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || type.equals("URL") && value.matches("(https?://)?[\\w.-]+\\.[a-z]{2,}\\S*")
                || type.equals("Telephone") && value.matches("\\+?[0-9 ()-]{6,20}")
                || type.equals("Dropdown") && java.util.Arrays.asList(field.get("data").getAsString().split("\\s*,\\s*")).contains(value)
                || type.equals("BarcodeVerification") && verifiedAsExpected(field, value)
                || type.startsWith("Conditional-") && field.getAsJsonArray("childItemList").toString().toLowerCase()
                        .contains("\"value\":\"" + value.toLowerCase() + "\"")
                || !java.util.List.of("Number", "Email", "URL", "Telephone", "Dropdown", "BarcodeVerification",
                        "Conditional-Dropdown", "Conditional-Checkbox").contains(type);
        if (!valid) return reply(SHOW_ERROR_MESSAGE, "The value does not fit a field of type " + type + ".", null);
        field.addProperty("fleet_data", value);
        return reply(OK, "Saved", null);
    }

    /**
     * The custom field with the label among the fields, or among the fields of their conditional
     * options, however deep.
     */
    private static JsonObject fieldOf(JsonArray fields, String label) {
        for (JsonElement element : fields == null ? new JsonArray() : fields) {
            JsonObject field = element.getAsJsonObject();
            if (field.get("label").getAsString().equals(label)) return field;
            for (JsonElement childItem : field.has("childItemList") ? field.getAsJsonArray("childItemList") : new JsonArray()) {
                JsonObject child = fieldOf(childItem.getAsJsonObject().getAsJsonArray("items"), label);
                if (child != null) return child;
            }
        }
        return null;
    }

    /**
     * Applies what the agent did on a task while offline: the custom field values, the notes and
     * barcodes, the table cells, then the status changes in the order they were made. The answer
     * names the task, so the app can drop what it kept.
     */
    private JsonObject offlineData(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        String jobId = required(params, "job_id");
        JsonObject answered = new JsonObject();
        answered.addProperty("job_id", jobId);
        if (taskOf(agent, jobId) == null) return reply(TASK_DELETED, "This task has been deleted.", answered);
        JsonObject data = JsonParser.parseString(required(params, "data")).getAsJsonObject();
        java.util.List<JsonObject> changes = new java.util.ArrayList<>();
        for (String kind : new String[]{"custom_field", "notes", "barcode", "tb_custom_field", "statuses"})
            if (data.has(kind)) for (JsonElement change : data.getAsJsonArray(kind)) {
                JsonObject entry = change.getAsJsonObject().deepCopy();
                entry.addProperty("kind", kind);
                changes.add(entry);
            }
        for (JsonObject change : changes) {
            Map<String, String> call = new HashMap<>(parseJson(change.toString()));
            call.put("access_token", params.get("access_token"));
            call.put("job_id", jobId);
            JsonObject answer;
            switch (call.get("kind")) {
                case "custom_field":
                    call.putIfAbsent("label", call.get("custom_field_label"));
                    answer = updateCustomField(call);
                    break;
                case "tb_custom_field":
                    answer = updateTableField(call);
                    break;
                case "statuses":
                    if (call.getOrDefault("reason", "").isEmpty()) call.remove("reason");
                    answer = changeStatus(call);
                    break;
                default:
                    call.put("text", call.getOrDefault("data", ""));
                    String type = call.get("type");
                    answer = taskDetail(type.endsWith("_added") ? "/task/add_details" : type.endsWith("_updated") ? "/task/update_details" : "/task/delete_details", call);
            }
            if (answer.get("status").getAsInt() != OK) return reply(answer.get("status").getAsInt(), answer.get("message").getAsString(), answered);
        }
        return reply(OK, "Offline work saved", answered);
    }

    /**
     * Sets one cell (row, col) of a task's table field: a status cell takes "0" (open), "1"
     * (completed) or "2" (canceled), a number cell a number.
     */
    private JsonObject updateTableField(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject task = taskOf(agent, required(params, "job_id"));
        if (task == null) return reply(TASK_DELETED, "This task has been deleted.", null);
        String label = required(params, "custom_field_label"), value = required(params, "data");
        JsonObject field = null;
        for (JsonElement element : task.getAsJsonObject("fields").getAsJsonArray("custom_field"))
            if (element.getAsJsonObject().get("label").getAsString().equals(label)) field = element.getAsJsonObject();
        if (field == null || !"Table".equals(field.get("data_type").getAsString()))
            return reply(SHOW_ERROR_MESSAGE, "The task has no table " + label + ".", null);
        JsonObject table = JsonParser.parseString(field.get(field.has("fleet_data") ? "fleet_data" : "data").getAsString()).getAsJsonObject();
        int row = Integer.parseInt(required(params, "row")), col = Integer.parseInt(required(params, "col"));
        JsonArray body = table.getAsJsonArray("body"), head = table.getAsJsonArray("head");
        if (row < 0 || row >= body.size() || col < 0 || col >= head.size())
            return reply(SHOW_ERROR_MESSAGE, "The table has no such cell.", null);
        String type = head.get(col).getAsJsonObject().get("type").getAsString();
        if (type.equals("status") && !value.matches("[012]") || type.equals("number") && !value.matches("-?\\d+(\\.\\d+)?"))
            return reply(SHOW_ERROR_MESSAGE, "The value does not fit a " + type + " cell.", null);
        body.get(row).getAsJsonArray().get(col).getAsJsonObject().addProperty("data", value);
        field.addProperty("fleet_data", table.toString());
        return reply(OK, "Saved", null);
    }

    /**
     * A verify-barcode field's list as sent: the barcodes the field expects, in order, each marked
     * verified only with a scanned code that matches it.
     */
    private static boolean verifiedAsExpected(JsonObject field, String value) {
        JsonArray expected = JsonParser.parseString(field.get("data").getAsString()).getAsJsonArray();
        JsonArray sent = JsonParser.parseString(value).getAsJsonArray();
        if (sent.size() != expected.size()) return false;
        for (int i = 0; i < sent.size(); i++) {
            JsonObject barcode = sent.get(i).getAsJsonObject();
            String data = expected.get(i).getAsJsonObject().get("data").getAsString();
            if (!barcode.get("data").getAsString().equals(data)) return false;
            if (barcode.has("isVerified") && barcode.get("isVerified").getAsInt() == 1
                    && !data.equalsIgnoreCase(barcode.get("fleetData").getAsString())) return false;
        }
        return true;
    }

    /**
     * Adds a file from the file store (custom_url, with its caption) to an image, document or
     * audio field, or with status "delete" takes out the file that data names.
     */
    private JsonObject updateCustomFieldFile(JsonObject field, String type, Map<String, String> params) {
        String url = params.get("custom_url");
        boolean delete = "delete".equals(params.get("status"));
        if (!delete && (url == null || !url.contains("/files/") || file(url) == null))
            return reply(SHOW_ERROR_MESSAGE, "No such file has been uploaded.", null);
        if (type.equals("Audio")) {
            field.addProperty("fleet_data", delete ? "" : url);
            return reply(OK, "Saved", null);
        }
        String value = field.has("fleet_data") ? field.get("fleet_data").getAsString() : "";
        JsonArray list = value.startsWith("[") ? JsonParser.parseString(value).getAsJsonArray() : new JsonArray();
        if (delete) {
            if (!list.remove(new com.google.gson.JsonPrimitive(required(params, "data"))))
                return reply(SHOW_ERROR_MESSAGE, "The field holds no such file.", null);
        } else {
            list.add(url);
            JsonObject caption = new JsonObject();
            caption.addProperty("image_url", url);
            caption.addProperty("caption_data", params.getOrDefault("caption", params.getOrDefault("captions", "")));
            if (!field.has("caption")) field.add("caption", new JsonArray());
            field.getAsJsonArray("caption").add(caption);
        }
        field.addProperty("fleet_data", list.toString());
        return reply(OK, "Saved", null);
    }

    /**
     * The parts of a multipart form.
     */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> params = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            // A file's bytes stay one char each, so that getBytes(ISO_8859_1) gives them back.
            params.put(name.group(1), part.substring(0, headerEnd).contains("filename=\"") ? value
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * The members of a JSON body, an object or array member as its JSON text.
     */
    private static Map<String, String> parseJson(String body) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, JsonElement> member : JsonParser.parseString(body).getAsJsonObject().entrySet())
            if (!member.getValue().isJsonNull())
                params.put(member.getKey(), member.getValue().isJsonPrimitive() ? member.getValue().getAsString() : member.getValue().toString());
        return params;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Registers a new agent in the fleet that takes sign-ups (the data's "signup" fleet settings),
     * with a code to confirm the phone; a taken email is refused.
     */
    private JsonObject signUp(Map<String, String> params) {
        JsonObject signup = data.getAsJsonObject("signup");
        if (signup == null) return reply(SHOW_ERROR_MESSAGE, "This fleet does not take sign-ups.", null);
        JsonObject billing = data.getAsJsonObject("billing");
        if (billing == null || !billing.get("plan_paid").getAsBoolean())
            return reply(BILLING_PLAN_EXPIRED, "The billing plan of your fleet has expired. Please contact your fleet manager.", null);
        for (String key : new String[]{"first_name", "last_name", "login_id", "email", "phone", "country_code", "password"})
            if (required(params, key).trim().isEmpty()) throw new IllegalArgumentException(key + " is empty");
        if (agentByEmail(params.get("email")) != null)
            return reply(SHOW_ERROR_MESSAGE, "An agent with this email is already registered.", null);
        JsonObject agent = new JsonObject();
        agent.addProperty("email", params.get("email").trim());
        agent.addProperty("password", params.get("password"));
        agent.addProperty("name", params.get("first_name") + " " + params.get("last_name"));
        agent.addProperty("phone", params.get("country_code") + params.get("phone"));
        agent.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        agent.addProperty("otp", newOtp());
        agent.add("tasks", new JsonArray());
        JsonObject fleetInfo = signup.deepCopy();
        fleetInfo.addProperty("user_id", String.valueOf(data.getAsJsonArray("agents").size() + 1000));
        fleetInfo.addProperty("registration_status", 2);
        agent.add("fleetInfo", fleetInfo);
        data.getAsJsonArray("agents").add(agent);
        JsonObject answered = new JsonObject();
        answered.add("access_token", agent.get("access_token"));
        answered.add("fleetInfo", fleetInfo);
        answered.addProperty("registration_status", 2);
        return reply(OK, "Signed up", answered);
    }

    private static String newOtp() {
        return String.valueOf(1000 + new java.util.Random().nextInt(9000));
    }

    /**
     * A taxi fleet's agent signs in with the agent's taxi tasks and the first of them in progress.
     */
    private static void taxiTasks(JsonObject agent, JsonObject fleetInfo) {
        JsonArray taxiTasks = new JsonArray();
        for (JsonElement task : agent.getAsJsonArray("tasks")) {
            JsonObject shown = shown(task.getAsJsonObject());
            if (!shown.has("is_taxi_task") || !shown.get("is_taxi_task").getAsBoolean()) continue;
            taxiTasks.add(shown);
            int status = shown.get("job_status").getAsInt();
            if (!fleetInfo.has("taxiTask") && (status == STARTED || status == ARRIVED)) fleetInfo.add("taxiTask", shown);
        }
        fleetInfo.add("taxiTaskList", taxiTasks);
    }

    /**
     * The fleet's total capacity (the agent's "capacity" in the data) and what is left of it once
     * each open task takes its job_capacity (1 when it names none).
     */
    private JsonObject capacity(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        int total = agent.has("capacity") ? agent.get("capacity").getAsInt() : 0, taken = 0;
        for (JsonElement element : agent.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            int status = task.get("job_status").getAsInt();
            if (status != SUCCESSFUL && status != FAILED && status != DECLINED && status != CANCELED)
                taken += task.has("job_capacity") ? task.get("job_capacity").getAsInt() : 1;
        }
        JsonObject capacity = new JsonObject();
        capacity.addProperty("availableCapacity", Math.max(total - taken, 0));
        capacity.addProperty("totalCapacity", total);
        JsonArray data = new JsonArray();
        data.add(capacity);
        return reply(OK, "Capacity", data);
    }

    /**
     * The fleet manager's side: changes a task of the agent (the properties given) and notifies
     * the agent that it was updated.
     */
    public synchronized void updateTask(String email, String jobId, JsonObject changes) {
        JsonObject agent = agentByEmail(email), task = taskOf(agent, jobId);
        changes.entrySet().forEach(change -> task.add(change.getKey(), change.getValue()));
        notify(agent, task, 1);
    }

    /**
     * The fleet manager's side: deletes a task of the agent and notifies the agent (flag 4).
     */
    public synchronized void deleteTask(String email, String jobId) {
        JsonObject agent = agentByEmail(email), task = taskOf(agent, jobId);
        agent.getAsJsonArray("tasks").remove(task);
        notify(agent, task, 4);
    }

    private static void notify(JsonObject agent, JsonObject task, int flag) {
        JsonObject notification = new JsonObject();
        notification.add("job_id", task.get("job_id"));
        notification.addProperty("flag", flag);
        notification.add("job_type", task.get("job_type"));
        notification.add("job_time", task.get("job_time"));
        notification.addProperty("cust_name", text(task, "customerName"));
        notification.addProperty("address", text(task, "jobAddress"));
        notification.addProperty("title", flag == 4 ? "Task deleted" : "Task updated");
        notification.addProperty("message", text(task, "customerName") + ", " + text(task, "jobAddress"));
        if (!agent.has("notifications")) agent.add("notifications", new JsonArray());
        agent.getAsJsonArray("notifications").add(notification);
    }

    // The slot states of the app's Constants.AvailableStatus; a day has 96 slots of 15 minutes.
    static final int UNAVAILABLE_SLOT = 0, AVAILABLE_SLOT = 1, BUSY_SLOT = 2, SLOTS_PER_DAY = 96;

    /**
     * The agent's availability for no_of_days days from the date, and whether the agent may edit
     * it (the data's availability.is_edit).
     */
    private JsonObject availability(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        java.time.LocalDate date = java.time.LocalDate.parse(required(params, "date"));
        JsonArray days = new JsonArray();
        for (int i = 0; i < Integer.parseInt(required(params, "no_of_days")); i++)
            days.add(availableDay(agent, date.plusDays(i).toString()));
        JsonObject availability = new JsonObject();
        availability.addProperty("isEdit", agent.getAsJsonObject("availability").get("is_edit").getAsBoolean());
        availability.add("days", days);
        return reply(OK, "Availability", availability);
    }

    /**
     * Saves the day's slots as the agent set them (available or unavailable; a busy slot keeps
     * what it had) when the agent may edit, and answers with the day.
     */
    private JsonObject updateAvailability(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject availability = agent.getAsJsonObject("availability");
        if (!availability.get("is_edit").getAsBoolean())
            return reply(SHOW_ERROR_MESSAGE, "You are not allowed to edit your schedule.", null);
        String date = java.time.LocalDate.parse(required(params, "date")).toString();
        JsonArray sent = JsonParser.parseString(required(params, "slots")).getAsJsonArray();
        if (sent.size() != SLOTS_PER_DAY) return reply(PARAMETER_MISSING, "A day has " + SLOTS_PER_DAY + " slots.", null);
        int[] slots = setSlots(agent, date);
        for (int i = 0; i < SLOTS_PER_DAY; i++) {
            int status = sent.get(i).getAsInt();
            if (status == BUSY_SLOT) continue;
            if (status != AVAILABLE_SLOT && status != UNAVAILABLE_SLOT) return reply(PARAMETER_MISSING, "Unknown slot state " + status, null);
            slots[i] = status;
        }
        JsonArray saved = new JsonArray();
        for (int slot : slots) saved.add(slot);
        if (!availability.has("days")) availability.add("days", new JsonObject());
        availability.getAsJsonObject("days").add(date, saved);
        return reply(OK, "Schedule saved", availableDay(agent, date));
    }

    /**
     * A day as the app reads it: the slots as the agent set them, a slot with one of the agent's
     * open tasks busy.
     */
    private static JsonObject availableDay(JsonObject agent, String date) {
        int[] slots = setSlots(agent, date);
        for (JsonElement element : agent.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            int status = task.get("job_status").getAsInt();
            if (text(task, "job_time").startsWith(date) && status != SUCCESSFUL && status != FAILED && status != DECLINED && status != CANCELED)
                slots[slotOf(text(task, "job_time").substring(11, 16))] = BUSY_SLOT;
        }
        JsonArray shown = new JsonArray();
        for (int status : slots) {
            JsonObject slot = new JsonObject();
            slot.addProperty("availableStatus", status);
            shown.add(slot);
        }
        JsonObject day = new JsonObject();
        day.addProperty("date", date);
        day.add("slots", shown);
        return day;
    }

    /**
     * The slots the agent saved for the date, else available from the data's availability.from
     * to its availability.to ("HH:mm") and unavailable outside.
     */
    private static int[] setSlots(JsonObject agent, String date) {
        JsonObject availability = agent.getAsJsonObject("availability");
        int[] slots = new int[SLOTS_PER_DAY];
        JsonObject days = availability.getAsJsonObject("days");
        if (days != null && days.has(date)) {
            for (int i = 0; i < SLOTS_PER_DAY; i++) slots[i] = days.getAsJsonArray(date).get(i).getAsInt();
            return slots;
        }
        for (int i = slotOf(text(availability, "from")); i < slotOf(text(availability, "to")); i++) slots[i] = AVAILABLE_SLOT;
        return slots;
    }

    private static int slotOf(String time) {
        java.time.LocalTime localTime = java.time.LocalTime.parse(time);
        return localTime.getHour() * 4 + localTime.getMinute() / 15;
    }

    /**
     * Keeps where the agent's payouts go, in place of what was kept before: each transfer mode
     * needs its own details (1 UPI: phone and VPA; 2 bank: phone, account and IFSC; 3 wallet:
     * e-mail, or name and phone).
     */
    private JsonObject payoutDetails(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        int mode = Integer.parseInt(required(params, "transferMode"));
        String[] needed = mode == 1 ? new String[]{"beneficiaryPhoneNo", "beneficiaryVPA"}
                : mode == 2 ? new String[]{"beneficiaryPhoneNo", "beneficiaryAccount", "beneficiaryIFSC"}
                : mode == 3 ? (params.containsKey("beneficiaryEmail") ? new String[]{"beneficiaryEmail"} : new String[]{"beneficiaryName", "beneficiaryPhoneNo"})
                : null;
        if (needed == null) return reply(SHOW_ERROR_MESSAGE, "Choose how you want to be paid.", null);
        JsonObject details = new JsonObject();
        details.addProperty("transferMode", mode);
        for (String key : needed) {
            if (required(params, key).trim().isEmpty()) return reply(SHOW_ERROR_MESSAGE, "Please fill in " + key + ".", null);
            details.addProperty(key, params.get(key).trim());
        }
        if (mode == 3 && details.has("beneficiaryEmail") && !details.get("beneficiaryEmail").getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return reply(SHOW_ERROR_MESSAGE, "The e-mail is not valid.", null);
        agent.getAsJsonObject("fleetInfo").add("payout_details", details);
        return reply(OK, "Payout details saved", details);
    }

    /**
     * Keeps the bank account and identity documents of the agent's Stripe onboarding: the
     * documents must be files this store holds. Once kept, the fleet needs no bank details from
     * the agent any more.
     */
    private JsonObject stripeDetails(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject details = new JsonObject();
        for (String key : new String[]{"account_holder_name", "routing_number", "account_number", "document_type", "document", "additional_document"}) {
            String value = key.equals("additional_document") ? params.get(key) : required(params, key).trim();
            if (value == null) continue;
            if (value.isEmpty()) return reply(SHOW_ERROR_MESSAGE, "Please fill in " + key + ".", null);
            if (key.endsWith("_number") && !value.matches("\\d+")) return reply(SHOW_ERROR_MESSAGE, "The " + key.replace('_', ' ') + " takes digits only.", null);
            if (key.endsWith("document") && (!value.contains("/files/") || file(value) == null))
                return reply(SHOW_ERROR_MESSAGE, "The " + key.replace('_', ' ') + " was not uploaded.", null);
            details.addProperty(key, value);
        }
        agent.add("stripe_details", details);
        agent.getAsJsonObject("fleetInfo").addProperty("isBankInfoRequired", false);
        return reply(OK, "Bank details saved", null);
    }

    private static final int EARNINGS_PAGE = 5;
    private static final String[] JOB_TYPES = {"Pickup", "Delivery", "Appointment", "Field work"};

    /**
     * The agent's completed tasks of the days from start_date (its date part) on, one page of
     * groups at the offset (a pickup and its delivery in one group), with the days' and the
     * period's totals from each task's earnings; the next page's offset, or -1 after the last.
     */
    private JsonObject weeklyJobReport(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        java.time.LocalDate start = java.time.LocalDate.parse(required(params, "start_date").substring(0, 10));
        int days = Integer.parseInt(required(params, "num_of_days"));
        int offset = Integer.parseInt(required(params, "offset"));
        double[] totals = new double[days];
        java.util.List<JsonObject> tasks = new java.util.ArrayList<>();
        for (JsonElement element : agent.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("job_status").getAsInt() != SUCCESSFUL) continue;
            long day = java.time.temporal.ChronoUnit.DAYS.between(start, java.time.LocalDate.parse(text(task, "job_time").substring(0, 10)));
            if (day < 0 || day >= days) continue;
            totals[(int) day] += total(earningsOf(task));
            tasks.add(task);
        }
        tasks.sort(java.util.Comparator.comparing(task -> text(task, "job_time")));
        Map<String, JsonArray> groups = new java.util.LinkedHashMap<>();
        for (JsonObject task : tasks) {
            String key = task.has("pickup_delivery_relationship") ? text(task, "pickup_delivery_relationship") : "task " + text(task, "job_id");
            groups.computeIfAbsent(key, k -> new JsonArray()).add(weekTask(task));
        }
        java.util.List<JsonArray> all = new java.util.ArrayList<>(groups.values());
        JsonArray page = new JsonArray();
        all.subList(Math.min(offset, all.size()), Math.min(offset + EARNINGS_PAGE, all.size())).forEach(page::add);
        JsonArray report = new JsonArray();
        double weekTotal = 0;
        for (int i = 0; i < days; i++) {
            java.time.LocalDate date = start.plusDays(i);
            JsonObject day = new JsonObject();
            day.addProperty("day", date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.NARROW, java.util.Locale.ENGLISH));
            day.addProperty("date", String.valueOf(date.getDayOfMonth()));
            day.addProperty("total", totals[i]);
            report.add(day);
            weekTotal += totals[i];
        }
        JsonObject earnings = new JsonObject();
        earnings.addProperty("week_total", String.format(java.util.Locale.ROOT, "%.2f", weekTotal));
        earnings.addProperty("offset", offset + EARNINGS_PAGE < all.size() ? offset + EARNINGS_PAGE : -1);
        earnings.add("week_tasks", page);
        earnings.add("week_report", report);
        return reply(OK, "Weekly report", earnings);
    }

    private static JsonArray earningsOf(JsonObject task) {
        return task.has("earnings") ? task.getAsJsonArray("earnings") : new JsonArray();
    }

    private static JsonObject weekTask(JsonObject task) {
        java.time.LocalDateTime time = java.time.LocalDateTime.parse(text(task, "job_time").replace(' ', 'T'));
        JsonObject weekTask = new JsonObject();
        weekTask.addProperty("job_id", text(task, "job_id"));
        if (task.has("order_id")) weekTask.addProperty("order_id", text(task, "order_id"));
        weekTask.addProperty("job_type", JOB_TYPES[task.get("job_type").getAsInt()]);
        weekTask.addProperty("job_status", text(task, "job_status"));
        weekTask.addProperty("time", time.format(java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH)));
        weekTask.addProperty("date", time.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH)));
        weekTask.addProperty("total", String.format(java.util.Locale.ROOT, "%.2f", total(earningsOf(task))));
        weekTask.addProperty("distance", task.has("distance") ? text(task, "distance") : "0 km");
        weekTask.addProperty("duration", task.has("duration") ? text(task, "duration") : "0 min");
        weekTask.add("formula_fields", earningsOf(task));
        return weekTask;
    }

    /**
     * The agent's wallet: a credit to the wallet (type 1) for each completed task's earnings and
     * the data's wallet_transactions (debits and credits, of the wallet or the credit, type 2).
     * The balances count everything up to the end of ending_date; the list holds that day's
     * transactions that match the wallet_type, transaction_type and a reference_id within the
     * reference, as far as they are sent.
     */
    private JsonObject wallet(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        String from = required(params, "starting_date"), to = required(params, "ending_date");
        java.util.List<JsonObject> transactions = new java.util.ArrayList<>();
        for (JsonElement element : agent.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("job_status").getAsInt() != SUCCESSFUL) continue;
            JsonObject credit = new JsonObject();
            credit.addProperty("referenceId", text(task, "job_id"));
            credit.addProperty("description", "Earnings of task " + text(task, "job_id"));
            credit.addProperty("transactionType", 2);
            credit.addProperty("walletType", 1);
            credit.addProperty("amount", total(earningsOf(task)));
            credit.addProperty("creationDatetime", text(task, "job_time"));
            transactions.add(credit);
        }
        if (agent.has("wallet_transactions"))
            agent.getAsJsonArray("wallet_transactions").forEach(transaction -> transactions.add(transaction.getAsJsonObject()));
        transactions.sort(java.util.Comparator.comparing(transaction -> text(transaction, "creationDatetime")));
        double[] balances = new double[3];
        JsonArray history = new JsonArray();
        String keyword = params.getOrDefault("reference_id", "").toLowerCase(java.util.Locale.ROOT);
        for (JsonObject transaction : transactions) {
            String day = text(transaction, "creationDatetime").substring(0, 10);
            if (day.compareTo(to) > 0) continue;
            int type = transaction.get("transactionType").getAsInt();
            balances[transaction.get("walletType").getAsInt()] += (type == 1 ? -1 : 1) * transaction.get("amount").getAsDouble();
            if (day.compareTo(from) < 0
                    || (params.containsKey("wallet_type") && !params.get("wallet_type").equals(text(transaction, "walletType")))
                    || (params.containsKey("transaction_type") && !params.get("transaction_type").equals(text(transaction, "transactionType")))
                    || !text(transaction, "referenceId").toLowerCase(java.util.Locale.ROOT).contains(keyword)) continue;
            history.add(transaction);
        }
        JsonArray walletBalance = new JsonArray();
        String[] names = {null, "Wallet", "Credit"};
        for (int type = 1; type <= 2; type++) {
            JsonObject balance = new JsonObject();
            balance.addProperty("walletType", type);
            balance.addProperty("walletName", names[type]);
            balance.addProperty("walletBalance", balances[type]);
            walletBalance.add(balance);
        }
        JsonObject walletData = new JsonObject();
        walletData.add("transactionHistory", history);
        walletData.add("walletBalance", walletBalance);
        return reply(OK, "Wallet", walletData);
    }

    /**
     * The incentive plan of the date from the data's incentive_rules (each: completing "tasks" in
     * a day pays "incentive"; the highest rule reached pays): the tasks completed that day, the
     * incentive earned, how many more reach the next rule and what it pays; the days before with
     * completed tasks, newest first, each with its incentive.
     */
    private JsonObject incentives(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        String date = required(params, "date");
        Map<String, Integer> completed = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        for (JsonElement task : agent.getAsJsonArray("tasks"))
            if (task.getAsJsonObject().get("job_status").getAsInt() == SUCCESSFUL)
                completed.merge(text(task.getAsJsonObject(), "job_time").substring(0, 10), 1, Integer::sum);
        int today = completed.getOrDefault(date, 0);
        JsonObject plan = new JsonObject();
        plan.addProperty("taskCompletedToday", today);
        plan.addProperty("incentives", incentive(today));
        JsonArray rules = data.has("incentive_rules") ? data.getAsJsonArray("incentive_rules") : new JsonArray();
        for (JsonElement rule : rules) {
            int tasks = rule.getAsJsonObject().get("tasks").getAsInt();
            if (tasks > today && (!plan.has("nextGoal") || tasks - today < plan.get("nextGoal").getAsInt())) {
                plan.addProperty("nextGoal", tasks - today);
                plan.addProperty("nextIncentive", rule.getAsJsonObject().get("incentive").getAsDouble());
            }
        }
        JsonArray history = new JsonArray();
        completed.forEach((day, count) -> {
            if (day.compareTo(date) >= 0) return;
            JsonObject report = new JsonObject();
            report.addProperty("creationDatetime", day + "T00:00:00.000Z");
            report.addProperty("taskCompletedToday", count);
            report.addProperty("incentives", incentive(count));
            history.add(report);
        });
        plan.add("history", history);
        return reply(OK, "Incentives", plan);
    }

    private double incentive(int completedTasks) {
        double incentive = 0;
        if (data.has("incentive_rules"))
            for (JsonElement rule : data.getAsJsonArray("incentive_rules"))
                if (rule.getAsJsonObject().get("tasks").getAsInt() <= completedTasks)
                    incentive = Math.max(incentive, rule.getAsJsonObject().get("incentive").getAsDouble());
        return incentive;
    }

    /**
     * Where the fleet's jobs lay from start_date to end_date (their "yyyy-MM-dd" date parts): the
     * position of each task of every agent on those days.
     */
    private JsonObject heatMap(Map<String, String> params) {
        if (agentByToken(required(params, "access_token")) == null) return invalidToken();
        String start = required(params, "start_date").substring(0, 10), end = required(params, "end_date").substring(0, 10);
        JsonArray locations = new JsonArray();
        for (JsonElement agent : data.getAsJsonArray("agents"))
            for (JsonElement element : agent.getAsJsonObject().has("tasks") ? agent.getAsJsonObject().getAsJsonArray("tasks") : new JsonArray()) {
                JsonObject task = element.getAsJsonObject();
                String day = text(task, "job_time").split(" ")[0];
                if (day.compareTo(start) < 0 || day.compareTo(end) > 0 || !task.has("job_latitude")) continue;
                JsonObject location = new JsonObject();
                location.add("job_latitude", task.get("job_latitude"));
                location.add("job_longitude", task.get("job_longitude"));
                locations.add(location);
            }
        return reply(OK, "Job locations", locations);
    }

    /**
     * The tasks the agent made (not the fleet's: isAdminTask), each with its time, end time,
     * customer and address.
     */
    private JsonObject createdTasks(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonArray created = new JsonArray();
        for (JsonElement element : agent.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (task.has("isAdminTask") && task.get("isAdminTask").getAsBoolean()) continue;
            JsonObject row = new JsonObject();
            row.add("job_id", task.get("job_id"));
            row.add("job_type", task.get("job_type"));
            row.addProperty("date", text(task, "job_time"));
            row.addProperty("endDate", task.has("job_end_time") ? text(task, "job_end_time") : text(task, "job_time"));
            row.addProperty("name", text(task, "customerName"));
            row.addProperty("address", text(task, "jobAddress"));
            created.add(row);
        }
        return reply(OK, "Created tasks", created);
    }

    /**
     * Keeps the agent's new profile picture (the "fleet_image" file) in the file store as its
     * fleet_image, and answers with its address.
     */
    private JsonObject profileImage(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        byte[] image = required(params, "fleet_image").getBytes(StandardCharsets.ISO_8859_1);
        if (image.length == 0) return reply(SHOW_ERROR_MESSAGE, "The picture is empty.", null);
        String name = "/files/profile_images/" + UUID.randomUUID() + ".jpg";
        files.put(name, image);
        JsonObject answered = new JsonObject();
        answered.addProperty("fleet_image", "http://127.0.0.1:" + server.getAddress().getPort() + name);
        agent.getAsJsonObject("fleetInfo").add("fleet_image", answered.get("fleet_image"));
        return reply(OK, "Profile picture saved", answered);
    }

    /**
     * Keeps the agent's answers to the sign-up template (each field's fleet_data and expiry_date)
     * and the team; a mandatory field left empty is refused. A submission from sign-up waits for the
     * fleet's review (4); an edit from the profile keeps the state.
     */
    private JsonObject submitSignupTemplate(Map<String, String> params) {
        JsonObject agent = agentByToken(required(params, "access_token"));
        if (agent == null) return invalidToken();
        JsonObject fleetInfo = agent.getAsJsonObject("fleetInfo");
        JsonArray template = fleetInfo.getAsJsonArray("signup_template_data");
        JsonArray answers = JsonParser.parseString(required(params, "fields")).getAsJsonArray();
        for (JsonElement element : answers) {
            JsonObject answer = element.getAsJsonObject(), field = fieldOf(template, text(answer, "label"));
            if (field == null) return reply(SHOW_ERROR_MESSAGE, "The template has no field " + text(answer, "label") + ".", null);
            if ("1".equals(text(field, "required")) && text(answer, "data").trim().isEmpty())
                return reply(SHOW_ERROR_MESSAGE, text(field, "display_name") + " is mandatory.", null);
        }
        for (JsonElement element : answers) {
            JsonObject answer = element.getAsJsonObject(), field = fieldOf(template, text(answer, "label"));
            if (field.has("read_only") && field.get("read_only").getAsInt() == 1) continue;
            field.add("fleet_data", answer.get("data"));
            if (answer.has("expiry_date")) field.add("expiry_date", answer.get("expiry_date"));
        }
        if (!params.getOrDefault("team", "").isEmpty()) fleetInfo.addProperty("selected_team", params.get("team"));
        if (!"1".equals(params.get("is_editable"))) fleetInfo.addProperty("registration_status", 4);
        JsonObject answered = new JsonObject();
        answered.add("registration_status", fleetInfo.get("registration_status"));
        return reply(OK, "Sign-up details saved", answered);
    }

    /**
     * The fleet manager's side: reviews an agent's sign-up (7 accepts, 5 refuses, 6 asks for it
     * again) with the message the agent sees.
     */
    public synchronized void reviewSignup(String email, int registrationStatus, String message) {
        JsonObject fleetInfo = agentByEmail(email).getAsJsonObject("fleetInfo");
        fleetInfo.addProperty("registration_status", registrationStatus);
        fleetInfo.addProperty("admin_action_message", message);
    }
}
