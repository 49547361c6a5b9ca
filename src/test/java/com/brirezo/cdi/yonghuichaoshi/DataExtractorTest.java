/*
 * Runs the program end to end. Setup starts the YonghuiOpenApi server on port 8090, plants a stale
 * file under data, calls DataExtractor.initialize, runs the extractor on a daemon thread and polls
 * catch/seriesId every 100 ms, up to 600 times, until it is non-empty. Tests then read the
 * JSON-lines files uploaded under data/<store>/ or run further rounds through ExtractDataJob. The
 * tests share the static DataExtractor.JOBCONTEXT, the static secret and store maps, the API
 * server and the working-directory folders; tests that swap the config file, secrets or context
 * values put them back in finally blocks, and teardown deletes tmp, catch and data.
 */
package com.brirezo.cdi.yonghuichaoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brirezo.cdi.generic.json.JsonAPI;
import com.brirezo.cdi.pojo.GlobalVariable;
import com.brirezo.cdi.pojo.JobContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.YonghuiOpenApi;

/**
 * 按程序自身的方式启动（initialize + run），对接永辉开放平台替身，检查上传到通用对接模块FTP目录的文件。
 */
public class DataExtractorTest {

    private static final File DATA = new File("data");
    /**
     * Empty skip set: uploaded then counts every file already in the store folder.
     */
    private static final Set<String> NONE = Collections.emptySet();

    private static HttpServer yonghui;
    private static Thread extractor;

    @BeforeClass
    public static void startProgram() throws Exception {
        // When basedir is unset, File with a null parent resolves the data file path against the
        // working directory.
        yonghui = YonghuiOpenApi.start(8090, new File(System.getProperty("basedir"), "stubs/yonghui-data.json").getPath());
        // Written before initialize so a test can prove that start-up empties the data folder.
        FileUtils.write(new File(DATA, "stale.txt"), "old", StandardCharsets.UTF_8);
        DataExtractor dataExtractor = new DataExtractor();
        dataExtractor.initialize();
        extractor = new Thread(dataExtractor);
        // Daemon, so a run loop that never ends cannot keep the JVM alive after the tests.
        extractor.setDaemon(true);
        extractor.start();
        // 第一轮对接结束时写入序列号缓存文件
        File seriesId = new File("catch/seriesId");
        // File.length is also 0 for a missing file; after 600 checks of 100 ms (60 s), setup
        // returns without error either way.
        for (int i = 0; i < 600 && seriesId.length() == 0; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopProgram() throws IOException {
        extractor.interrupt();
        yonghui.stop(0);
        for (String dir : Arrays.asList("tmp", "catch", "data")) {
            FileUtils.deleteDirectory(new File(dir));
        }
    }

    /**
     * data/门店/ 下某类上传文件中的全部商品，按goodsId
     */
    private static Map<String, JSONObject> uploaded(String store, String type, Set<String> skip) throws IOException {
        Map<String, JSONObject> items = new TreeMap<>();
        // listFiles gives null if data/<store> was never created, so this throws
        // NullPointerException; file order is unspecified, so a goodsId found in several files
        // keeps whichever file came last.
        for (File file : new File(DATA, store).listFiles()) {
            // The trailing dash keeps types apart: "notFreshIncrement-x" does not start with
            // "freshIncrement-". skip holds names listed earlier, so only newer uploads count.
            if (file.getName().startsWith(type + "-") && !skip.contains(file.getName())) {
                for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                    // Each line of an upload file is parsed as one JSON object.
                    JSONObject item = JSON.parseObject(line);
                    items.put(item.getString("goodsId"), item);
                }
            }
        }
        return items;
    }

    @Test
    public void startFillsContextMakesFoldersAndCleansCache() {
        JobContext context = DataExtractor.JOBCONTEXT;
        // The same store set is read both through the static getter and, on the next line, through
        // the instance getter.
        assertEquals(new HashSet<>(Arrays.asList("9001", "9002")), JobContext.getAllStores());
        assertEquals("C9002", context.getEnabledStores().get("9002"));
        assertEquals("yh-9001;key-9001", JobContext.getSecret().get("9001"));
        assertEquals(2121, context.getFtpServerPort());
        assertTrue(context.getTmpDir().isDirectory());
        assertTrue(context.getCatchDir().isDirectory());
        assertFalse(new File(DATA, "stale.txt").exists());
    }

    @Test
    public void startRefusesConfigWithoutEnabledStore() throws Exception {
        // 工作目录中的config.properties优先于程序自带的配置
        File config = new File("config.properties");
        FileUtils.write(config, "customer.enabled.stores=\n", StandardCharsets.UTF_8);
        try {
            new DataExtractor().initialize();
            fail("没有开通门店时应拒绝启动");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("没有配置任何开通门店"));
        } finally {
            config.delete();
            // Re-initializing with the bundled config after the override file is deleted restores
            // the shared context for the tests that follow.
            new DataExtractor().initialize();
        }
    }

    @Test
    public void authorizeSetsUidOnlyForGoodSecret() {
        Map<String, String> secret = JobContext.getSecret();
        Map<String, String> wrong = new HashMap<>(secret);
        // Only 9002 gets a wrong key, so a failed authorization for one store must not stop the
        // other store from getting its uid and skey.
        wrong.put("9002", "yh-9002;wrong");
        try {
            JobContext.setSecret(wrong);
            // Cleared first so entries left over from the start-up run cannot satisfy the
            // assertions.
            GlobalVariable.uid.clear();
            GlobalVariable.skey.clear();
            new Authorization().getInfo();
            assertTrue(GlobalVariable.uid.containsKey("9001"));
            assertTrue(GlobalVariable.skey.containsKey("9001"));
            assertFalse(GlobalVariable.uid.containsKey("9002"));
        } finally {
            JobContext.setSecret(secret);
            // Re-authorizing with the real secrets gives 9002 its uid and skey back for later
            // tests.
            new Authorization().getInfo();
        }
    }

    @Test
    public void freshIncrementUploadsAllPages() throws IOException {
        Map<String, JSONObject> items = uploaded("9001", "freshIncrement", NONE);
        // The API server returns at most two items per request, so three goodsIds for 9001 mean
        // the program fetched at least one further page.
        assertEquals(new HashSet<>(Arrays.asList("100001_20001", "100002_20002", "100003_20003")), items.keySet());
        JSONObject pork = items.get("100001_20001");
        assertEquals("C9001", pork.getString("customerStoreCode"));
        assertEquals("山东", pork.getString("producing"));
        assertEquals("2026-12-31", pork.getString("promendDate"));
        assertEquals(Collections.singleton("100004_20004"), uploaded("9002", "freshIncrement", NONE).keySet());
    }

    @Test
    public void freshPriceIsPer500gOnlyWhenSoldByKilogram() throws IOException {
        Map<String, JSONObject> items = uploaded("9001", "freshIncrement", NONE);
        assertEquals("9.95", items.get("100001_20001").getString("price"));
        assertEquals("500g", items.get("100001_20001").getString("unitName"));
        JSONObject broccoli = uploaded("9002", "freshIncrement", NONE).get("100004_20004");
        assertEquals("4.3", broccoli.getString("price"));
        assertEquals("500g", broccoli.getString("unitName"));
        // 5.9 with unit 个 shows that an item not sold by weight keeps its own price and unit.
        assertEquals("5.9", items.get("100002_20002").getString("price"));
        assertEquals("个", items.get("100002_20002").getString("unitName"));
    }

    @Test
    public void freshWeighedBarcodeIsReplacedByPlu() throws IOException {
        // For these two weighed items the barcode equals the part of goodsId after the underscore,
        // while 100002_20002 keeps its 13-digit barcode.
        assertEquals("20001", uploaded("9001", "freshIncrement", NONE).get("100001_20001").getString("barcodeId"));
        assertEquals("20004", uploaded("9002", "freshIncrement", NONE).get("100004_20004").getString("barcodeId"));
        assertEquals("6901234567892", uploaded("9001", "freshIncrement", NONE).get("100002_20002").getString("barcodeId"));
    }

    @Test
    public void notFreshIncrementUploadsAllPages() throws IOException {
        assertEquals(new HashSet<>(Arrays.asList("300001", "300002", "300003")), uploaded("9001", "notFreshIncrement", NONE).keySet());
        assertEquals(Collections.singleton("300004"), uploaded("9002", "notFreshIncrement", NONE).keySet());
    }

    @Test
    public void notFreshStatusCodesBecomeWords() throws IOException {
        Map<String, JSONObject> items = uploaded("9001", "notFreshIncrement", NONE);
        assertEquals("B 正常商品", items.get("300001").getString("goodsStatus"));
        assertEquals("有效", items.get("300001").getString("activeStatus"));
        assertEquals("A 新品", items.get("300002").getString("goodsStatus"));
        assertEquals("有效不可订", items.get("300002").getString("activeStatus"));
        assertEquals("H 停售", items.get("300003").getString("goodsStatus"));
        assertEquals("无效", items.get("300003").getString("activeStatus"));
        assertEquals("E 暂时停购", uploaded("9002", "notFreshIncrement", NONE).get("300004").getString("goodsStatus"));
        assertEquals("0", items.get("300001").getString("onlinePrice"));
        assertEquals("1.8", items.get("300002").getString("onlinePrice"));
    }

    @Test
    public void storageCellCodeUploadsAllPages() throws IOException {
        Map<String, JSONObject> items = uploaded("9001", "storageCellCode", NONE);
        assertEquals(new HashSet<>(Arrays.asList("300001", "300002", "300003")), items.keySet());
        assertEquals("6948195800019", items.get("300001").getString("barcodeId"));
        assertEquals("A-01-01", items.get("300001").getString("storageCellCode"));
        assertEquals(Collections.singleton("300004"), uploaded("9002", "storageCellCode", NONE).keySet());
    }

    @Test
    public void newJobResumesFromCachedSerialIds() throws IOException {
        // Names already in data/9001 are skipped, so only files uploaded by this extra round are
        // read.
        Set<String> before = new HashSet<>(Arrays.asList(new File(DATA, "9001").list()));
        File seriesId = new File("catch/seriesId");
        FileUtils.write(seriesId, "{\"freshSeriesId\":{\"9001\":\"12\"}}", StandardCharsets.UTF_8);
        // Runs one round on the test thread with the shared context, alongside the background
        // extractor.
        new ExtractDataJob(DataExtractor.JOBCONTEXT).processData();
        // The API server returns only items whose serialid is above the cached 12, here just
        // 100003_20003; the cache then holds 15, the lastSerialid reported for that data.
        assertEquals(Collections.singleton("100003_20003"), uploaded("9001", "freshIncrement", before).keySet());
        JSONObject cached = JSON.parseObject(FileUtils.readFileToString(seriesId, StandardCharsets.UTF_8));
        assertEquals("15", cached.getJSONObject("freshSeriesId").getString("9001"));
    }

    /**
     * 同一个任务对接两轮：第一轮出错（failure 期间），恢复后第二轮应重新上传9001从序列号12起的生鲜和从32起的储位数据
     */
    private static void assertFailedBatchSentAgain(Runnable failure, Runnable restore) throws IOException {
        Set<String> before = new HashSet<>(Arrays.asList(new File(DATA, "9001").list()));
        FileUtils.write(new File("catch/seriesId"), "{\"freshSeriesId\":{\"9001\":\"12\"},\"storageCellCodeSeriesId\":{\"9001\":\"32\"}}", StandardCharsets.UTF_8);
        // One job object serves both rounds, so the second round starts from whatever state the
        // failed round left in it.
        ExtractDataJob job = new ExtractDataJob(DataExtractor.JOBCONTEXT);
        failure.run();
        try {
            // There is no catch: if processData throws, the helper fails after restoring, so the
            // job itself has to absorb the failure.
            job.processData();
        } finally {
            restore.run();
        }
        job.processData();
        assertEquals(Collections.singleton("100003_20003"), uploaded("9001", "freshIncrement", before).keySet());
        assertEquals(Collections.singleton("300003"), uploaded("9001", "storageCellCode", before).keySet());
    }

    @Test
    public void failedBatchKeepsSerialIdAndIsSentAgain() throws IOException {
        JobContext context = DataExtractor.JOBCONTEXT;
        // FTP服务器连不上
        int ftpPort = context.getFtpServerPort();
        // Opens a socket on a free port and closes it again, leaving a port number with no
        // listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFailedBatchSentAgain(() -> context.setFtpServerPort(closedPort), () -> context.setFtpServerPort(ftpPort));
        // 写入数据文件出错
        JsonAPI jsonAPI = context.getJsonAPI();
        // toJson always throws, while parseToMap still delegates to the real API.
        assertFailedBatchSentAgain(() -> context.setJsonAPI(new JsonAPI() {
            public String toJson(Object object) throws IOException {
                throw new IOException("磁盘已满");
            }

            public Map<String, Object> parseToMap(String json) throws IOException {
                return jsonAPI.parseToMap(json);
            }
        }), () -> context.setJsonAPI(jsonAPI));
        // 储位码结果无法解析
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The context matches every path under /api and ignores the query, so each Action gets
        // this same body.
        broken.createContext("/api", exchange -> {
            // jsons is a truncated array, "[{", with lastSerialid 40; moving the cache to 40 would
            // skip the items that the second round must upload.
            byte[] body = "{\"code\":\"200000\",\"result\":{\"jsons\":\"[{\",\"lastSerialid\":\"40\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        String url = context.getFreshUrl();
        assertFailedBatchSentAgain(() -> context.setFreshUrl("http://localhost:" + broken.getAddress().getPort() + "/api"), () -> context.setFreshUrl(url));
        broken.stop(0);
    }
}
