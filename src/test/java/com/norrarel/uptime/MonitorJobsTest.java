/*
 * Exercises the monitor screens end to end: monitors are put on the stub server directly or
 * through the add form, then the list, details, log and add/update form are opened with the app's
 * own clicks and their text, colors and charts compared with what was set up. Each test gets a new
 * account, a loopback socket that accepts connections and a port where nothing listens, so a
 * monitor can be made to come up on or off. Server state after a change is read back with
 * monitorsOnServer.
 */
package com.norrarel.uptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 to 9: list monitors, their details and uptime, their log, add, update and delete them. */
public class MonitorJobsTest extends UptimeTestBase {

    /**
     * Holds &, a space and #, which every query the app and these helpers send must encode.
     */
    static final String PASSWORD = "p&w #1";

    ServerSocket listening;
    int closedPort;
    String email;

    @Before
    public void account() throws Exception {
        listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The port is freed on closing, so connections to closedPort are refused during the test.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        email = newAccount(PASSWORD);
    }

    @After
    public void close() throws Exception {
        // Releases the port opened in account.
        listening.close();
    }

    /** Adds a monitor on the server through the app's own web service call, as another device would. */
    void addOnServer(String label, String port, String active, String emailAlert) throws Exception {
        // Only the password is encoded; label and email go into the URL as they are, so callers
        // pass plain values.
        JSONObject answer = new JSONObject(new WebServiceAdapter().getJSONFromUrl(serverUrl()
                + "monitorapi.php?tag=addupdateserver&email=" + email + "&app_password=" + Uri.encode(PASSWORD) + "&server_id=00&ip=127.0.0.1"
                + "&port=" + port + "&label=" + label + "&type=service&status=on&active=" + active
                + "&emailalert=" + emailAlert + "&warning_threshold=1&timeout=2"));
        assertEquals("1", answer.getString("success"));
    }

    /**
     * Reads the account's monitors straight from the server's serverlist answer, bypassing the
     * app's screens.
     */
    JSONArray monitorsOnServer() throws Exception {
        return new JSONObject(new WebServiceAdapter().getJSONFromUrl(serverUrl()
                + "monitorapi.php?tag=serverlist&email=" + email + "&app_password=" + Uri.encode(PASSWORD))).getJSONArray("server");
    }

    /**
     * Asks the list's adapter for a new row view at the position, so assertions see what the
     * adapter draws for that row.
     */
    static View row(MonitorListActivity list, int position) {
        ListView view = list.findViewById(R.id.listview);
        return view.getAdapter().getView(position, null, view);
    }

    /**
     * Reads the solid color of a view's background; the cast requires the background to be a
     * ColorDrawable.
     */
    static int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void listShowsEachMonitorAndReloadsOnReturn() throws Exception {
        // Three monitors cover the row cases: an open port with alerts on, a refused port, and an
        // inactive monitor on port 1.
        addOnServer("Web", String.valueOf(listening.getLocalPort()), "yes", "yes");
        addOnServer("Closed", String.valueOf(closedPort), "yes", "no");
        addOnServer("Pinged", "1", "no", "no");
        ActivityController<MonitorListActivity> controller = logIn(email, PASSWORD);
        MonitorListActivity list = controller.get();
        // logIn waits for the list's load task, so all three rows are present here.
        assertEquals(3, list.listview.getAdapter().getCount());

        View web = row(list, 0);
        assertEquals("Web", text(web, R.id.txt_monitor_label_list_item));
        assertEquals("127.0.0.1", text(web, R.id.txt_monitor_ipaddress_list_item));
        assertEquals("ON", text(web, R.id.txt_statusonoff_list_item));
        assertEquals("PORT " + listening.getLocalPort(), text(web, R.id.txt_portno_list_item));
        assertEquals("MONITORING - YES", text(web, R.id.txt_monitor_yesno_list_item));
        assertEquals(View.VISIBLE, web.findViewById(R.id.img_bell_icon_list_item).getVisibility());
        // Last Online must show a full date and time.
        assertTrue(text(web, R.id.txt_last_online_list_item).matches("Last Online: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(web, R.id.txt_last_checked_list_item).startsWith("Last Checked: 20"));

        View closed = row(list, 1);
        assertEquals("OFF", text(closed, R.id.txt_statusonoff_list_item));
        assertEquals(Color.RED, background(closed, R.id.txt_statusonoff_list_item));
        assertEquals(View.GONE, closed.findViewById(R.id.img_bell_icon_list_item).getVisibility());

        View pinged = row(list, 2);
        assertEquals("PING", text(pinged, R.id.txt_portno_list_item));
        assertEquals("MONITORING - NO", text(pinged, R.id.txt_monitor_yesno_list_item));
        assertEquals(Color.RED, background(pinged, R.id.txt_monitor_yesno_list_item));

        // Pausing and resuming the list reloads it from the server, picking up the monitor added
        // meanwhile.
        addOnServer("Later", "1", "yes", "no");
        controller.pause().resume();
        finishTasks();
        assertEquals(4, list.listview.getAdapter().getCount());
    }

    /**
     * Logs in, taps the row at the position and returns the details screen after its load task.
     */
    MonitorDetailsActivity details(int position) throws Exception {
        MonitorListActivity list = logIn(email, PASSWORD).get();
        row(list, position).performClick();
        return (MonitorDetailsActivity) next(list).get();
    }

    @Test
    public void detailsShowTheMonitorAndItsUptime() throws Exception {
        addOnServer("Web", String.valueOf(listening.getLocalPort()), "yes", "yes");
        MonitorDetailsActivity details = details(0);
        View screen = details.getWindow().getDecorView();
        assertEquals("Web", text(screen, R.id.txt_monitor_name_monitordetails));
        assertEquals(String.valueOf(listening.getLocalPort()), text(screen, R.id.txt_monitor_port_monitordetails));
        assertEquals("ON", text(screen, R.id.txt_monitor_status_monitordetails));
        assertEquals("YES", text(screen, R.id.txt_monitor_onoff_monitordetails));
        // With the port accepting connections, uptime reads 100%, and latency shows two decimals
        // with either a point or a comma as the decimal mark.
        assertEquals("100%", text(screen, R.id.txt_uptime_monitordetails));
        assertTrue(text(screen, R.id.txt_latency_monitordetails).matches("\\d+[.,]\\d\\dms"));

        click(details, R.id.btn_7days_monitordetails);
        // Seven days is 7 × 24 = 168 hours.
        assertEquals("168", details.numberofHours);
        PieChart pie = details.findViewById(R.id.piechart);
        // The pie holds the up share first and the down share second: 100 and 0 here.
        assertEquals(100f, pie.getData().get(0).getValue(), 0f);
        assertEquals(0f, pie.getData().get(1).getValue(), 0f);
        ValueLineChart line = details.findViewById(R.id.cubiclinechart);
        assertEquals(1, line.getDataSeries().get(0).getSeries().size());
        // No toast means uptime data was found.
        assertNull(toast());
    }

    @Test
    public void detailsWithoutChecksShowNotAvailable() throws Exception {
        addOnServer("Idle", "1", "no", "no");
        MonitorDetailsActivity details = details(0);
        View screen = details.getWindow().getDecorView();
        assertEquals("PING", text(screen, R.id.txt_monitor_port_monitordetails));
        assertEquals("NO", text(screen, R.id.txt_monitor_onoff_monitordetails));
        assertEquals("N/A", text(screen, R.id.txt_uptime_monitordetails));
        assertEquals("N/A", text(screen, R.id.txt_latency_monitordetails));
        // An inactive monitor has no uptime data, so both figures read N/A and a toast says so.
        assertEquals("Uptime data not available!", toast());
    }

    @Test
    public void logListsTheMonitorsEntries() throws Exception {
        addOnServer("Closed", String.valueOf(closedPort), "yes", "no");
        MonitorDetailsActivity details = details(0);
        // A refused port gives 0% uptime.
        assertEquals("0%", text(details.getWindow().getDecorView(), R.id.txt_uptime_monitordetails));
        click(details, R.id.btn_logs_monitordetails);
        MonitorLogActivity log = (MonitorLogActivity) next(details).get();
        ListView entries = log.findViewById(R.id.listview_log);
        assertEquals(1, entries.getAdapter().getCount());
        View entry = entries.getAdapter().getView(0, null, entries);
        // The single log entry names the monitor's address and port and reports it OFF.
        assertTrue(text(entry, R.id.txt_message_log_item).contains("127.0.0.1:" + closedPort + ") is OFF"));
        assertTrue(text(entry, R.id.txt_datetime_log_item).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void addAMonitorFromTheList() throws Exception {
        ActivityController<MonitorListActivity> list = logIn(email, PASSWORD);
        click(list.get(), R.id.btn_addmonitor_listview);
        AddUpdateMonitorActivity add = (AddUpdateMonitorActivity) next(list.get()).get();
        // Opened from the list, the form is in add mode: the button reads ADD and delete is
        // hidden.
        assertEquals("ADD", text(add.getWindow().getDecorView(), R.id.btn_update_monitorupdate));
        assertEquals(View.GONE, add.findViewById(R.id.btn_delete_monitorupdate).getVisibility());

        click(add, R.id.btn_service_addupdatemonitor);
        type(add, R.id.txt_ip_updatemonitor, "127.0.0.1");
        type(add, R.id.txt_monitorname_updatemonitor, "Service");
        type(add, R.id.txt_port_updatemonitor, String.valueOf(listening.getLocalPort()));
        type(add, R.id.txt_warningthreshold_updatemonitor, "2");
        type(add, R.id.txt_timeout_updatemonitor, "3");
        click(add, R.id.btn_update_monitorupdate);
        assertEquals("Successfully updated!", toast());
        // A successful add closes the form.
        assertTrue(add.isFinishing());

        JSONObject monitor = monitorsOnServer().getJSONObject(0);
        assertEquals("Service", monitor.getString("label"));
        assertEquals("on", monitor.getString("status"));
        assertEquals("3", monitor.getString("warning_threshold_counter"));
        // Returning to the list reloads it with the new monitor as its first row.
        list.pause().resume();
        finishTasks();
        assertEquals("Service", text(row(list.get(), 0), R.id.txt_monitor_label_list_item));
    }

    @Test
    public void monitorFormChecks() {
        logIn(email, PASSWORD);
        // Built directly with the add_update extra set to add, so the form opens in add mode.
        AddUpdateMonitorActivity add = Robolectric.buildActivity(AddUpdateMonitorActivity.class,
                new Intent().putExtra("add_update", "add")).setup().get();
        // The port field starts at Ping for a new monitor.
        assertEquals("Ping", text(add.getWindow().getDecorView(), R.id.txt_port_updatemonitor));
        // Submissions then hit each check in order: IP or host name, port, timeout, and the
        // website address.
        click(add, R.id.btn_update_monitorupdate);
        assertEquals("IP address or Hostname is Empty", error(add, R.id.txt_ip_updatemonitor));

        type(add, R.id.txt_ip_updatemonitor, "127.0.0.1");
        type(add, R.id.txt_monitorname_updatemonitor, "Pinged");
        type(add, R.id.txt_warningthreshold_updatemonitor, "1");
        type(add, R.id.txt_port_updatemonitor, "");
        click(add, R.id.btn_update_monitorupdate);
        assertEquals("Port Number is Empty", error(add, R.id.txt_port_updatemonitor));

        // Switching back to the ping type refills the port with Ping, so the port check passes and
        // the timeout check comes next.
        click(add, R.id.btn_ping_addupdatemonitor);
        assertEquals("Ping", text(add.getWindow().getDecorView(), R.id.txt_port_updatemonitor));
        click(add, R.id.btn_update_monitorupdate);
        assertEquals("Timeout is Empty", error(add, R.id.txt_timeout_updatemonitor));

        // For the website type a bare IP is refused as a website address, and the form stays open.
        click(add, R.id.btn_website_addupdatemonitor);
        type(add, R.id.txt_timeout_updatemonitor, "2");
        click(add, R.id.btn_update_monitorupdate);
        assertEquals("Invalid Website Address", toast());
        assertFalse(add.isFinishing());
    }

    /**
     * Opens the first monitor's details and then its settings, giving the form in update mode.
     */
    AddUpdateMonitorActivity updateForm() throws Exception {
        MonitorDetailsActivity details = details(0);
        click(details, R.id.btn_settings_monitordetails);
        return (AddUpdateMonitorActivity) next(details).get();
    }

    @Test
    public void updateAMonitor() throws Exception {
        addOnServer("Pinged", "1", "yes", "yes");
        AddUpdateMonitorActivity update = updateForm();
        View form = update.getWindow().getDecorView();
        assertEquals("Pinged", text(form, R.id.txt_monitorname_updatemonitor));
        assertEquals("127.0.0.1", text(form, R.id.txt_ip_updatemonitor));
        assertEquals("Ping", text(form, R.id.txt_port_updatemonitor));
        // The form loads the email alert setting from the monitor.
        assertTrue(update.sw_emailalerts_monitorupdate.isChecked());

        type(update, R.id.txt_monitorname_updatemonitor, "Renamed");
        update.sw_emailalerts_monitorupdate.setChecked(false);
        click(update, R.id.btn_update_monitorupdate);
        assertEquals("Successfully updated!", toast());

        JSONObject monitor = monitorsOnServer().getJSONObject(0);
        assertEquals("Renamed", monitor.getString("label"));
        assertEquals("1", monitor.getString("port"));
        // Turning alerts off stores email as no, while the port 1 set earlier is kept.
        assertEquals("no", monitor.getString("email"));
    }

    @Test
    public void deleteAMonitor() throws Exception {
        addOnServer("Gone", "1", "yes", "no");
        AddUpdateMonitorActivity update = updateForm();
        click(update, R.id.btn_delete_monitorupdate);
        assertEquals("Successfully Deleted!", toast());
        // Deletion removes the monitor on the server, and a fresh login shows an empty list.
        assertEquals(0, monitorsOnServer().length());
        assertEquals(0, logIn(email, PASSWORD).get().listview.getAdapter().getCount());
    }
}
