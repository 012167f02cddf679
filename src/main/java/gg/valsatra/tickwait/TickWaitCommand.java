/*
 * Answers each /tickwait subcommand by reading the plugin's stored per-second samples and
 * per-minute buckets, summing them into Bucket totals and formatting chat lines through ChatText.
 * Status, report, export, labels, reset and the shared list reply straight away on the calling
 * thread. Share and unshare gather everything they need on that thread first, then run the HTTP
 * call in an asynchronous scheduler task; that task collects its reply lines and hands them to
 * reply. The busy flag is the class's only mutable field and is checked by share alone. Tab
 * completion suggests subcommands and, for the second word, confirm, clear or shared report ids.
 */
package gg.valsatra.tickwait;

import gg.valsatra.tickwait.measure.SecondSample;
import gg.valsatra.tickwait.report.ChatText;
import gg.valsatra.tickwait.report.Derived;
import gg.valsatra.tickwait.report.Environment;
import gg.valsatra.tickwait.report.Json;
import gg.valsatra.tickwait.report.Report;
import gg.valsatra.tickwait.share.SharedLog;
import gg.valsatra.tickwait.share.Uploader;
import gg.valsatra.tickwait.sums.Bucket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /tickwait}: parses the subcommand and answers from the stored measurements. Uploads and
 * deletes run off the game thread; their replies are sent back on it.
 */
final class TickWaitCommand implements CommandExecutor, TabCompleter {

    /**
     * Smallest number of stored minute buckets that share accepts. It is compared with the size of
     * the minutes list, so gaps in time don't count: 9 buckets are refused and 10 go ahead.
     */
    static final int MIN_SHARE_MINUTES = 10;

    /**
     * Tab-completion candidates for the first word; prefixed keeps this order in the suggestions.
     */
    private static final List<String> SUBS = Arrays.asList(
            "status", "report", "share", "export", "unshare", "shared", "host", "plan", "reset", "help");

    /**
     * Legacy section-sign colour codes: P starts the first line of most replies, and G, W, Y and R
     * switch to grey, white, yellow and red text.
     */
    private static final String P = "§8[§aTickWait§8] §r";
    private static final String G = "§7";
    private static final String W = "§f";
    private static final String Y = "§e";
    private static final String R = "§c";

    /**
     * Compact UTC stamp for export file names, so exported names sort by time; two exports in the
     * same second get the same name.
     */
    private static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * Minute-precision UTC time used by the report range and the shared list.
     */
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);

    private final TickWaitPlugin plugin;

    /** One upload at a time. */
    private final AtomicBoolean busy = new AtomicBoolean();

    TickWaitCommand(TickWaitPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command shows status. Locale.ROOT lower-casing lets "SHARE" match
        // "share" under any default locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                status(sender);
                return true;
            case "report":
                report(sender);
                return true;
            case "share":
                // Only a second word equal to "confirm", ignoring case, confirms; any further
                // words are ignored.
                share(sender, args.length > 1 && "confirm".equalsIgnoreCase(args[1]));
                return true;
            case "export":
                export(sender);
                return true;
            case "unshare":
                // A missing id is passed as null, which unshare answers with its usage line.
                unshare(sender, args.length > 1 ? args[1] : null);
                return true;
            case "shared":
                listShared(sender);
                return true;
            case "host":
            case "plan":
                // Host and plan share one handler, with sub as the label key; "/tickwait host"
                // alone passes an empty array, which shows the current value.
                label(sender, sub, Arrays.copyOfRange(args, 1, args.length));
                return true;
            case "reset":
                reset(sender, args.length > 1 && "confirm".equalsIgnoreCase(args[1]));
                return true;
            default:
                // Unknown words show help, and every branch returns true, so Bukkit never prints
                // its own usage message.
                help(sender, label);
                return true;
        }
    }

    private void status(CommandSender sender) {
        // An empty list means no second has been sampled yet, so nothing can be summed.
        List<SecondSample> recent = plugin.store().recentSeconds();
        if (recent.isEmpty()) {
            sender.sendMessage(P + G + "Collecting the first samples — try again in a few seconds.");
            return;
        }
        // Adds every recent second into one scratch bucket, so describe gets the same kind of
        // total as a minute, and seconds() reports how many samples went in.
        Bucket last = new Bucket(0);
        for (SecondSample s : recent) {
            last.add(s);
        }
        sender.sendMessage(P + W + "Main thread, last " + last.seconds() + " s");
        for (String line : ChatText.describe(last, plugin.source().hasSchedstat())) {
            sender.sendMessage(line);
        }

        // Sum the minutes of the last hour.
        long nowMinute = Math.floorDiv(System.currentTimeMillis(), 60_000L);
        // Keeps minutes whose key lies within the last 60 epoch minutes: with nowMinute 1000, keys
        // 941 and up are merged and 940 is not.
        Bucket hour = new Bucket(0);
        for (Bucket m : plugin.store().minutes()) {
            if (m.key > nowMinute - 60) hour.merge(m);
        }
        // The hour line is printed only if at least one merged second carries scheduler data.
        if (hour.schedSeconds() > 0) {
            Derived d = new Derived(hour);
            sender.sendMessage(G + "Last hour: waited for a CPU " + W + ChatText.ms(d.waitPerSecondMs)
                    + G + " a second (" + W + ChatText.pct(d.waitShare) + G + ")"
                    + " · full window: " + W + "/tickwait report");
        }
        sender.sendMessage(ChatText.footer());
    }

    private void report(CommandSender sender) {
        List<Bucket> minutes = plugin.store().minutes();
        if (minutes.isEmpty()) {
            sender.sendMessage(P + G + "Nothing measured yet. Leave the server running; "
                    + "TickWait samples once a second.");
            return;
        }
        Report r = Report.build(minutes);
        // firstMinute * 60 is the first second of the earliest minute and lastMinute * 60 + 59 the
        // last second of the latest. A single minute 100 therefore shows the span from second 6000
        // to second 6059.
        sender.sendMessage(P + W + "Report: " + ChatText.duration(r.minutes) + " measured, "
                + UTC_TIME.format(java.time.Instant.ofEpochSecond(r.firstMinute * 60)) + " → "
                + UTC_TIME.format(java.time.Instant.ofEpochSecond(r.lastMinute * 60 + 59)) + " UTC");
        boolean sched = plugin.source().hasSchedstat();
        for (String line : ChatText.describe(r.totals, sched)) {
            sender.sendMessage(line);
        }
        // Shown only with scheduler data, and only when players were online for part of the time
        // but not all of it; otherwise the line would repeat the totals. The division gives whole
        // minutes, so 150 s shows as 2 min.
        if (sched && r.withPlayers.seconds() > 0 && r.withPlayers.seconds() < r.totals.seconds()) {
            Derived d = new Derived(r.withPlayers);
            sender.sendMessage(G + "While players were online (" + ChatText.duration(
                    r.withPlayers.seconds() / 60) + "): waited for a CPU "
                    + W + ChatText.ms(d.waitPerSecondMs) + G + " a second (" + W
                    + ChatText.pct(d.waitShare) + G + ")");
        }
        // The 30 passed here and the 30 printed below are separate literals, so changing one needs
        // the other. worst.key is printed as an hour of day, for example 7 becomes "07:00 UTC".
        Bucket worst = r.worstHourOfDay(30);
        if (worst != null) {
            Derived d = new Derived(worst);
            sender.sendMessage(G + "Most waiting, of hours with "
                    + 30 + "+ min measured: around "
                    + W + String.format(Locale.ROOT, "%02d:00 UTC", worst.key) + G + ", "
                    + W + ChatText.ms(d.waitPerSecondMs) + G + " a second");
        }
        Environment env = plugin.environment();
        // A null CPU model prints "unknown" and a NaN core limit prints "none".
        sender.sendMessage(G + "CPU " + W + (env.cpuModel == null ? "unknown" : env.cpuModel)
                + G + " · limit " + W + (Double.isNaN(env.limitCores) ? "none"
                : String.format(Locale.ROOT, "%.2f cores", env.limitCores)) + G
                + " · cgroup " + W + env.cgroup);
        // Labels that are null or empty print as a dash.
        sender.sendMessage(G + "Host label: " + W + orDash(plugin.label("host"))
                + G + " · plan: " + W + orDash(plugin.label("plan"))
                + G + " (set with /tickwait host|plan)");
        sender.sendMessage(G + "Get a link to share: " + W + "/tickwait share");
        sender.sendMessage(ChatText.footer());
    }

    private void share(CommandSender sender, boolean confirmed) {
        // Counts stored minute buckets, not distinct hours or days.
        int minutes = plugin.store().minutes().size();
        if (minutes < MIN_SHARE_MINUTES) {
            sender.sendMessage(P + G + "Only " + minutes + " min measured so far. Share once there are at "
                    + "least " + MIN_SHARE_MINUTES + " (a day of play is better).");
            return;
        }
        // Without confirm the handler only explains what would be uploaded; busy is not touched
        // and nothing is built.
        if (!confirmed) {
            sender.sendMessage(P + W + "Share uploads this report to tickreports.example and gives you a public link.");
            sender.sendMessage(G + "Uploaded: per-hour CPU, tick and player-count sums; the CPU model, CPU count");
            sender.sendMessage(G + "and limit, cgroup version, OS, kernel, Java and server versions; the host/plan");
            sender.sendMessage(G + "labels you set. Not uploaded: the server's address, player names, the world, chat.");
            sender.sendMessage(G + "Anyone with the link can view it; you can delete it with /tickwait unshare.");
            sender.sendMessage(G + "See the exact upload first: " + W + "/tickwait export");
            sender.sendMessage(G + "Upload now: " + W + "/tickwait share confirm");
            return;
        }
        // compareAndSet claims the flag atomically, so a second share issued before the first
        // upload finishes is refused.
        if (!busy.compareAndSet(false, true)) {
            sender.sendMessage(P + G + "An upload is already running.");
            return;
        }
        // Build the report on the game thread; only the upload runs async.
        String json = Report.build(plugin.store().minutes()).toJson(
                plugin.getDescription().getVersion(), plugin.environment(),
                emptyToNull(plugin.label("host")), emptyToNull(plugin.label("plan")));
        // The URL and version are read now, so the async task only uses captured values and the
        // prebuilt JSON.
        String url = plugin.uploadUrl();
        String version = plugin.getDescription().getVersion();
        sender.sendMessage(P + G + "Uploading…");

        // The HTTP post runs on a scheduler worker thread; only the prepared strings cross over to
        // it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> out = new ArrayList<>();
            try {
                Uploader.Response resp = new Uploader(version).post(url, json);
                String id = Json.stringField(resp.body, "id");
                String link = Json.stringField(resp.body, "url");
                String token = Json.stringField(resp.body, "deleteToken");
                // Success needs status 200 or 201 and all three fields in the body. Any other case
                // takes the failure branch, which prefers the server's "error" text and falls back
                // to the HTTP status.
                if ((resp.status == 200 || resp.status == 201) && id != null && link != null && token != null) {
                    // Recording the upload URL next to the delete token lets unshare later delete
                    // from the same API, even if the configured URL changes.
                    plugin.shared().add(id, link, token, System.currentTimeMillis(), url);
                    out.add(P + W + "Shared: " + link);
                    out.add(G + "Anyone with the link can view it. Remove it: "
                            + W + "/tickwait unshare " + id);
                } else {
                    String err = Json.stringField(resp.body, "error");
                    out.add(P + R + "Upload failed: " + (err != null ? err : "HTTP " + resp.status));
                }
            } catch (IOException | RuntimeException e) {
                out.add(P + R + "Upload failed: " + e.getMessage());
            } finally {
                // Released whether the upload succeeded, failed or threw, and before the reply is
                // scheduled, so a new share can start while these messages are still queued.
                busy.set(false);
            }
            // The collected lines are sent from a synchronous task, not from this worker thread.
            reply(sender, out);
        });
    }

    private void export(CommandSender sender) {
        List<Bucket> minutes = plugin.store().minutes();
        if (minutes.isEmpty()) {
            sender.sendMessage(P + G + "Nothing measured yet.");
            return;
        }
        String json = Report.build(minutes).toJson(plugin.getDescription().getVersion(),
                plugin.environment(), emptyToNull(plugin.label("host")), emptyToNull(plugin.label("plan")));
        // The JSON is built the same way share builds it, so the file matches what would be
        // uploaded.
        String name = "report-" + FILE_TIME.format(java.time.Instant.now()) + ".json";
        try {
            Path file = plugin.getDataFolder().toPath().resolve(name);
            // Files.write creates the file or truncates an existing one. If the data folder
            // doesn't exist it throws an IOException, which the catch reports.
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
            // The path shown here is fixed text, not taken from getDataFolder.
            sender.sendMessage(P + G + "Wrote " + W + "plugins/TickWait/" + name + G
                    + " — exactly what /tickwait share would upload. Nothing was sent.");
        } catch (IOException e) {
            sender.sendMessage(P + R + "Couldn't write the file: " + e.getMessage());
        }
    }

    private void unshare(CommandSender sender, String id) {
        if (id == null) {
            sender.sendMessage(P + G + "Usage: /tickwait unshare <id> (see /tickwait shared)");
            return;
        }
        SharedLog.Entry entry;
        try {
            // A read failure stops here, before any network work is scheduled.
            entry = plugin.shared().find(id);
        } catch (IOException e) {
            sender.sendMessage(P + R + "Couldn't read the shared list: " + e.getMessage());
            return;
        }
        if (entry == null) {
            sender.sendMessage(P + G + "No report " + id + " was shared from this server.");
            return;
        }
        // Delete from the API the entry was uploaded to, falling back to the configured one.
        String base = entry.apiUrl != null ? entry.apiUrl : plugin.uploadUrl();
        // Captured on this thread, like the entry and base, for use inside the async task.
        String version = plugin.getDescription().getVersion();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> out = new ArrayList<>();
            try {
                // The delete goes to base + "/" + id and carries the token stored when the report
                // was shared.
                Uploader.Response resp = new Uploader(version).delete(base + "/" + entry.id, entry.deleteToken);
                // Both 204 and 200 count as deleted, and the local log entry is dropped.
                if (resp.status == 204 || resp.status == 200) {
                    plugin.shared().remove(entry.id);
                    out.add(P + G + "Deleted report " + W + entry.id + G + ".");
                } else if (resp.status == 404) {
                    // Already gone: drop the entry.
                    plugin.shared().remove(entry.id);
                    // For 404 the server no longer has the report, so only the local log is
                    // tidied.
                    out.add(P + G + "Report " + W + entry.id + G + " no longer exists there (already deleted?).");
                } else if (resp.status == 403) {
                    // For 403 the local entry is kept, so the report still appears in the shared
                    // list and can be retried.
                    out.add(P + R + "The delete token doesn't match: report " + entry.id + " was NOT deleted.");
                } else {
                    // Other statuses use the server's "error" text when the body has one.
                    String err = Json.stringField(resp.body, "error");
                    out.add(P + R + "Delete failed: " + (err != null ? err : "HTTP " + resp.status));
                }
            } catch (IOException | RuntimeException e) {
                out.add(P + R + "Delete failed: " + e.getMessage());
            }
            reply(sender, out);
        });
    }

    private void listShared(CommandSender sender) {
        try {
            // The shared log is read on the calling thread; an IOException is reported instead of
            // a list.
            List<SharedLog.Entry> entries = plugin.shared().entries();
            if (entries.isEmpty()) {
                sender.sendMessage(P + G + "Nothing shared from this server yet.");
                return;
            }
            sender.sendMessage(P + W + "Shared reports:");
            for (SharedLog.Entry e : entries) {
                // epochMillis is the time recorded when the upload succeeded, shown in UTC.
                sender.sendMessage(G + "  " + W + e.id + G + " · "
                        + UTC_TIME.format(java.time.Instant.ofEpochMilli(e.epochMillis)) + " UTC"
                        + " · " + W + e.url);
            }
        } catch (IOException e) {
            sender.sendMessage(P + R + "Couldn't read the shared list: " + e.getMessage());
        }
    }

    private void label(CommandSender sender, String key, String[] rest) {
        // With no text, the current value is shown together with how to set or clear it.
        if (rest.length == 0) {
            sender.sendMessage(P + G + capitalize(key) + " label: " + W + orDash(plugin.label(key))
                    + G + " · set: /tickwait " + key + " <text> · clear: /tickwait " + key + " clear");
            return;
        }
        // The words are joined with single spaces, so "host My VPS 4GB" stores "My VPS 4GB".
        String value = String.join(" ", rest);
        // Only the lone word "clear", in any case, clears; the label is stored as an empty string,
        // which emptyToNull later leaves out of uploads.
        if ("clear".equalsIgnoreCase(value.trim())) value = "";
        plugin.setLabel(key, value);
        // The value is read back after setLabel, so the reply shows what was actually stored.
        sender.sendMessage(P + G + capitalize(key) + " label: " + W + orDash(plugin.label(key)));
    }

    private void reset(CommandSender sender, boolean confirmed) {
        if (!confirmed) {
            // Without confirm nothing is deleted; the yellow line only says how to confirm.
            sender.sendMessage(P + Y + "This deletes every measured minute. Run /tickwait reset confirm");
            return;
        }
        try {
            // A failed clear is reported in chat; the success line is sent only when clear returns
            // normally.
            plugin.store().clear();
            sender.sendMessage(P + G + "Cleared. Measuring from now.");
        } catch (IOException e) {
            sender.sendMessage(P + R + "Couldn't clear: " + e.getMessage());
        }
    }

    private void help(CommandSender sender, String label) {
        sender.sendMessage(P + W + "Commands");
        sender.sendMessage(G + "/" + label + " status " + W + "— the last minute and hour");
        // The "up to 7 days" text is fixed here and isn't checked against the store.
        sender.sendMessage(G + "/" + label + " report " + W + "— everything measured (up to 7 days)");
        sender.sendMessage(G + "/" + label + " share " + W + "— upload the report, get a public link");
        sender.sendMessage(G + "/" + label + " export " + W + "— save what share would upload, send nothing");
        sender.sendMessage(G + "/" + label + " shared | unshare <id> " + W + "— your links, delete one");
        sender.sendMessage(G + "/" + label + " host|plan <text> " + W + "— label the report");
        sender.sendMessage(G + "/" + label + " reset confirm " + W + "— delete measured data");
        sender.sendMessage(ChatText.footer());
    }

    /** Network callers are off-thread; everything sendMessage must end up on the game thread. */
    private void reply(CommandSender sender, List<String> lines) {
        // runTask queues the lines onto the server's main thread, where sendMessage is called in
        // their original order.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String l : lines) sender.sendMessage(l);
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first word, every subcommand whose name starts with the typed text is offered.
        if (args.length == 1) return prefixed(SUBS, args[0]);
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if ("share".equals(sub) || "reset".equals(sub)) {
                return prefixed(Collections.singletonList("confirm"), args[1]);
            }
            if ("host".equals(sub) || "plan".equals(sub)) {
                return prefixed(Collections.singletonList("clear"), args[1]);
            }
            // Offer the ids of the reports this server has shared.
            if ("unshare".equals(sub)) {
                List<String> ids = new ArrayList<>();
                try {
                    // If the log can't be read, the list stays empty and no ids are suggested.
                    for (SharedLog.Entry e : plugin.shared().entries()) ids.add(e.id);
                } catch (IOException ignored) {}
                return prefixed(ids, args[1]);
            }
        }
        // A third word or later gets no suggestions.
        return Collections.emptyList();
    }

    /**
     * Matches a case-insensitive prefix and returns options in their own case and order; an empty
     * prefix returns every option.
     */
    private static List<String> prefixed(List<String> options, String prefix) {
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(o);
        }
        return out;
    }

    /**
     * Turns null or empty into a dash for display.
     */
    private static String orDash(String s) {
        return s == null || s.isEmpty() ? "—" : s;
    }

    /**
     * Turns null or empty into null, so labels that were never set or were cleared are passed to
     * toJson as null.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Upper-cases only the first character, so "host" becomes "Host"; an empty string is returned
     * as it is.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
