/*
 * Singleton HTTP server built on Spark's Service API that exposes the node servers held by
 * GaYarnApplication. start opens it once on the configured port and registers the routes. The list
 * route reads each node's state, while the stop and start routes only record a status request on
 * the matching node, to be applied later. stop shuts the server down and clears the field, so a
 * later start opens a new one.
 */
package io.lornelix.yarn;

import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.yarn.NodeServerLaunchContext.StatusRequest;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Service;

/**
 * HTTP api of the GaYarn application master: lists its node servers and takes stop or start
 * requests for them (GET /nodes, POST /nodes/:id/stop, POST /nodes/:id/start).
 */
public class GaYarnWebServer {

  private static final Logger LOGGER = LogManager.getLogger(GaYarnWebServer.class);
  private static final GaYarnWebServer INSTANCE = new GaYarnWebServer();

  private Service http;

  private GaYarnWebServer() {
  }

  public static GaYarnWebServer get() {
    return INSTANCE;
  }

  public synchronized void start() {
    // Calls to start are ignored while a server exists.
    if (http != null) {
      return;
    }
    http = Service.ignite().port(ConfYarnOptions.GAYARN_API_PORT.getInt());
    http.get("/nodes", (req, res) -> {
      res.type("application/json");
      JsonArrayBuilder nodes = Json.createArrayBuilder();
      for (NodeServerLaunchContext node : GaYarnApplication.get().getNodeServers()) {
        // host and container are empty strings when the node has no container yet, because getHost
        // reads through the container. request is empty when nothing is pending.
        nodes.add(Json.createObjectBuilder()
            .add("id", node.getId())
            .add("host", node.getContainer() == null ? "" : node.getHost())
            .add("container", node.getContainer() == null ? "" : node.getContainer().getId().toString())
            .add("running", node.isRunning())
            .add("request", node.getStatusRequest() == null ? "" : node.getStatusRequest().name()));
      }
      return nodes.build().toString();
    });
    http.post("/nodes/:id/stop", (req, res) -> request(req.params("id"), StatusRequest.STOPPING, res));
    http.post("/nodes/:id/start", (req, res) -> request(req.params("id"), StatusRequest.STARTING, res));
    // Blocks until the routes are served, so the logged port is live when start returns.
    http.awaitInitialization();
    LOGGER.info("GaYarn web server api listens on port " + http.port());
  }

  /**
   * Ids are compared as text, so "07" does not match node 7, and the first matching node wins. For
   * example, POST /nodes/3/stop sets STOPPING on node 3 and returns "STOPPING". An unknown id
   * gives 404.
   */
  private static String request(String id, StatusRequest request, spark.Response res) {
    for (NodeServerLaunchContext node : GaYarnApplication.get().getNodeServers()) {
      if (String.valueOf(node.getId()).equals(id)) {
        node.setStatusRequest(request);
        return request.name();
      }
    }
    res.status(404);
    return "No node " + id;
  }

  public synchronized void stop() {
    if (http != null) {
      http.stop();
      http = null;
    }
  }
}
