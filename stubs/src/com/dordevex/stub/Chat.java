// Stand-in for the consultation server used by the app's tests and start command.
package com.dordevex.stub;

import static com.dordevex.stub.StubServer.obj;
import static com.dordevex.stub.StubServer.str;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** POST /api/chat of the stand-in consultation server: answers as a server-sent event stream. */
final class Chat {
  static void handle(StubServer s, HttpExchange ex, JsonObject b) throws IOException {
    String message = Objects.requireNonNullElse(str(b, "message"), "");
    JsonArray history = b.get("history") instanceof JsonArray a ? a : new JsonArray();
    String requested = str(b, "backend");
    boolean rag = b.get("use_rag") instanceof JsonPrimitive p && p.getAsBoolean();
    s.lastChat = new ChatRequestLog(message, requested, rag, history.size());
    if (s.failChat) throw new StubServer.Fail(500, "模型服务暂时不可用");
    JsonObject def = s.backend(s.defaultBackend());
    JsonObject asked = requested == null || requested.isBlank() ? def : s.backend(requested);
    if (asked == null) throw new StubServer.Fail(400, "未知的模型后端：" + requested);
    boolean switched = !asked.get("available").getAsBoolean();
    JsonObject used = switched ? def : asked;
    String emergency = s.emergencies.stream().filter(message::contains).findFirst().orElse(null);
    List<Map<String, Object>> hits = rag ? match(s.cases, message) : List.of();
    String reply = reply(message, history.size(), emergency, rag, hits, str(used, "label"));

    ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    ex.getResponseHeaders().set("Cache-Control", "no-cache");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    try {
      event(out, "meta", obj("backend", str(used, "id"), "switched", switched));
      if (emergency != null) {
        event(out, "warning", obj("kind", "emergency", "message",
            "您提到的“" + emergency + "”可能是急症信号，请立即拨打 120 或尽快前往最近医院急诊就医。"));
      }
      if (!hits.isEmpty()) event(out, "cases", obj("hits", hits));
      int[] cps = reply.codePoints().toArray();
      int step = Math.max(3, cps.length / 50); // about 50 chunks, so a reply streams for ~2 s
      for (int i = 0; i < cps.length; i += step) {
        event(out, "token", obj("content", new String(cps, i, Math.min(step, cps.length - i))));
        Thread.sleep(40);
      }
      event(out, "done", obj());
    } catch (IOException e) {
      // the client went away mid-stream: stop quietly
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt(); // server stopping
    }
  }

  /** Cases sharing a keyword with the message, best first, top 3; score mixes keyword and character overlap. */
  static List<Map<String, Object>> match(JsonArray cases, String msg) {
    List<Map<String, Object>> hits = new ArrayList<>();
    for (JsonElement e : cases) {
      JsonObject c = e.getAsJsonObject();
      JsonArray keywords = c.getAsJsonArray("keywords");
      int found = 0;
      for (JsonElement k : keywords) if (msg.contains(k.getAsString())) found++;
      if (found == 0) continue;
      String complaint = str(c, "complaint");
      long total = complaint.codePoints().filter(Character::isLetterOrDigit).distinct().count();
      long common = complaint.codePoints().filter(Character::isLetterOrDigit).distinct()
          .filter(cp -> msg.indexOf(cp) >= 0).count();
      double score = 0.7 * found / keywords.size() + 0.3 * common / Math.max(1, total);
      hits.add(obj("score", Math.round(score * 100) / 100.0, "complaint", complaint,
          "conclusion", str(c, "conclusion")));
    }
    hits.sort((x, y) -> Double.compare((Double) y.get("score"), (Double) x.get("score")));
    return hits.subList(0, Math.min(3, hits.size()));
  }

  /** Light Markdown reply with exactly one full-width stage direction. */
  static String reply(String message, int turns, String emergency, boolean rag,
      List<Map<String, Object>> hits, String label) {
    String quoted = message.replaceAll("【用户上传了[^】]*】?", "").trim()
        .replace('（', '(').replace('）', ')');
    StringBuilder r = new StringBuilder("## 健康咨询回复\n\n");
    r.append("好的（点头），您的问题是：“").append(quoted).append("”。\n\n");
    r.append(turns == 0 ? "这是本次对话的第一个问题。"
        : "本次对话此前已有 " + turns + " 条消息，我会结合上文来回答。").append("\n\n");
    if (message.contains("【用户上传了")) r.append("已收到您上传的照片，我会结合您对照片的描述一起参考。\n\n");
    if (emergency != null) r.append("您提到了**").append(emergency).append("**，这可能是急症信号，请优先前往医院急诊。\n\n");
    if (!rag) {
      r.append("本次未启用病例检索。\n\n");
    } else if (hits.isEmpty()) {
      r.append("病例库中暂未找到相近的病例。\n\n");
    } else {
      r.append("病例库中相近的病例：\n\n");
      for (Map<String, Object> h : hits) {
        r.append("- **").append(h.get("complaint")).append("**：").append(h.get("conclusion"))
            .append("，相似度 ").append(h.get("score")).append('\n');
      }
      r.append('\n');
    }
    r.append("一般建议：\n\n- 保持规律作息，饮食清淡，适量饮水。\n- 留意症状变化，加重或持续不缓解时请及时就医。\n\n");
    r.append("本回复由 **").append(label).append("** 生成，仅供健康参考，不能替代医生面诊。");
    return r.toString();
  }

  private static void event(OutputStream out, String name, Object data) throws IOException {
    out.write(("event: " + name + "\ndata: " + StubServer.GSON.toJson(data) + "\n\n")
        .getBytes(StandardCharsets.UTF_8));
    out.flush();
  }
}
