/*
 * Pulls incremental data for each enabled store from an HTTP service in three kinds (fresh goods,
 * non-fresh goods, storage cells), writes each returned page as a JSON-lines file, uploads it by
 * FTP into a directory named after the store, and keeps a per-store serial id so the next run
 * resumes where this one stopped. The constructor loads the serial ids from a cache file and seeds
 * unknown stores with "0". processData runs one task per store on a fixed pool, waits for all of
 * them, then writes the three serial maps back to the cache. Each store task calls the three
 * pullers in a fixed order. Each puller loops page by page until a round yields no rows. The three
 * static serial maps are shared by all threads, and each task reads and writes only its own store
 * key.
 */
package com.brirezo.cdi.yonghuichaoshi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brirezo.cdi.generic.ftp.FtpClientWrap;
import com.brirezo.cdi.pojo.Duration;
import com.brirezo.cdi.pojo.GlobalVariable;
import com.brirezo.cdi.pojo.JobContext;
import com.brirezo.cdi.utils.OkHttpUtil;
import com.brirezo.cdi.utils.PriceUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述：拉取生鲜、非生鲜及储位数据，生成文件并上传
 */
public class ExtractDataJob {
    /**
     * Shared by all workers; the field is static, so its value is the same for every instance.
     */
    private final static Logger logger = LoggerFactory.getLogger(ExtractDataJob.class);
    /**
     * Static, so worker thread numbers keep rising across every instance of this job in the JVM.
     */
    private final static AtomicInteger SEQUENCE = new AtomicInteger(0);

    /**
     * Gives a 17-digit timestamp running from year to millisecond, which makeFile uses in temp
     * file names.
     */
    private static final SimpleDateFormat SDF_DATETIME = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * 处理数据的线程池
     */
    private final ExecutorService executorService;

    /**
     * 任务上下文（包含配置参数等）
     */
    public JobContext jobContext;

    /**
     * 生鲜商品拉取  序列号
     */
    private final static ConcurrentHashMap<String, String> freshSeriesIdMap = new ConcurrentHashMap<>();
    /**
     * 非生鲜商品拉取  序列号
     */
    private final static ConcurrentHashMap<String, String> notFreshSeriesIdMap = new ConcurrentHashMap<>();
    /**
     * 储位拉取  序列号
     */
    private final static ConcurrentHashMap<String, String> storageCellCodeSeriesIdMap = new ConcurrentHashMap<>();

    /**
     * 构造函数
     */
    public ExtractDataJob(JobContext jobContext) {
        // The context supplies pool size, enabled stores, URLs, directories, FTP settings and the
        // JSON helper used throughout.
        this.jobContext = jobContext;

        // Each task runs on one of getExecutorsNumber() threads, named integrator-worker-N, where
        // N comes from SEQUENCE.
        this.executorService = Executors.newFixedThreadPool(
            jobContext.getExecutorsNumber(),
            (r) -> new Thread(r, "integrator-worker-" + SEQUENCE.getAndIncrement())
        );
        //读取文件---- 文件不存在则全量读取；
        File seriesIdMapFile = makeCatchFile("seriesId");
        // makeCatchFile has just created the file if it was missing, so a first run reads an empty
        // file and gets an empty map rather than the "not found" branch.
        Map<String, Object> seriesIdMap = readCatch(seriesIdMapFile);
        // The nested object for each kind is cast to a String map and merged into the static map.
        // Because the maps are static, entries already held from an earlier construction in the
        // same JVM are overwritten, not cleared.
        freshSeriesIdMap.putAll(seriesIdMap.containsKey("freshSeriesId") ? (Map<String, String>)seriesIdMap.get("freshSeriesId") : new ConcurrentHashMap<>());
        notFreshSeriesIdMap.putAll(seriesIdMap.containsKey("notFreshSeriesId") ? (Map<String, String>)seriesIdMap.get("notFreshSeriesId") : new ConcurrentHashMap<>());
        storageCellCodeSeriesIdMap.putAll(seriesIdMap.containsKey("storageCellCodeSeriesId") ? (Map<String, String>)seriesIdMap.get("storageCellCodeSeriesId") : new ConcurrentHashMap<>());

        //全量补充门店
        for (Map.Entry<String, String> entry : jobContext.getEnabledStores().entrySet()) {
            String storeCode = entry.getKey();
            // putIfAbsent keeps cached serials and starts only new stores at "0", meaning a full
            // pull. The value must stay a numeric string, because two of the pullers parse it as
            // Long.
            freshSeriesIdMap.putIfAbsent(storeCode, "0");
            notFreshSeriesIdMap.putIfAbsent(storeCode, "0");
            storageCellCodeSeriesIdMap.putIfAbsent(storeCode, "0");
        }
    }

    /**
     * 流程入口
     */
    public void processData() {
        logger.info("---------------<Start docking data>----------------");
        // Each key is the store code used in URLs, headers and the serial maps. Each value is the
        // customer's own store code, which is only copied into the output rows.
        List<Future<?>> futures = new ArrayList<>();
        //门店多线程拉取
        for(Map.Entry<String, String> entry: jobContext.getEnabledStores().entrySet()){
            String customerStoreCode = entry.getValue();//customerStoreCode供应商自编门店码
            futures.add(
                executorService.submit(
                    () -> getGoodsData(entry.getKey(),customerStoreCode)
                )
            );
        }

        for (Future<?> future : futures) {
            try {
                // Blocks until that store's task ends. A failure is logged and the loop goes on,
                // so every store finishes before the cache is written.
                future.get();
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
            }
        }
        //包装序列号写入缓存文件
        File file = makeCatchFile("seriesId");
        // Wraps the live static maps under the same three keys the constructor reads, so the next
        // run picks up the serials advanced in this run.
        ConcurrentHashMap<String, ConcurrentHashMap<String, String>> seriesIdMap = new ConcurrentHashMap<>();
        seriesIdMap.put("freshSeriesId",freshSeriesIdMap);
        seriesIdMap.put("notFreshSeriesId",notFreshSeriesIdMap);
        seriesIdMap.put("storageCellCodeSeriesId",storageCellCodeSeriesIdMap);
        // Overwrites the cache file. Serials are saved once, after all stores finish, so if the
        // process dies mid-run, the pages already uploaded are pulled again next time.
        dataWriterInt(file,seriesIdMap);
        //执行结束
        logger.info("---------------<end docking data>----------------");
    }

    /**
     * 实现批量获取商品价格，并导出到文件
     */
    private void getGoodsData(String storeCode,String customerStoreCode) {
        logger.info(String.format("---------------<store： %s start get data>---------------",storeCode));
        // Measures the elapsed milliseconds reported by both log lines below.
        Duration duration = new Duration();
        try {
            // The steps run in order, fresh, then non-fresh, then storage cells. An exception that
            // escapes one step skips the rest for this store. The two increment methods catch
            // their own write and upload errors, but a bad serial id still escapes as a
            // NumberFormatException.
            freshIncrement(storeCode,customerStoreCode);//增量生鲜接口
            notFreshIncrement(storeCode,customerStoreCode);//增量非生鲜接口
            getStorageCellCode(storeCode,customerStoreCode);//储位码接口
        } catch (Exception e) {
            logger.error(String.format("##门店： %s  对接处理失败! 耗时 %dms", storeCode, duration.getTotal()),e);
        }
        // This is logged after a failure too, so a failure shows up in the log as an error line
        // followed by a "done" line.
        logger.info(String.format("##门店： %s  对接处理完毕! 耗时 %dms", storeCode, duration.getTotal()));
    }

    /**
     * 储位码
     */
    private void getStorageCellCode(String storeCode,String customerStoreCode){
        logger.info("---------------< " + storeCode + " 开始获取储位码数据 >---------------");
        // Each round asks for rows after the current serial. On success it writes and uploads the
        // page, then moves the serial to lastSerialid. An HTTP failure, an error code or an
        // IOException leaves listGoods empty, which ends the loop.
        do {
            List<Map<String, String>> listGoods = new ArrayList<>();
            // A missing or non-numeric serial throws NumberFormatException, which escapes to
            // getGoodsData. Parsing also normalizes the value, so "007" is sent as 7.
            Long serialId = Long.parseLong(storageCellCodeSeriesIdMap.get(storeCode));
            String url = jobContext.getFreshUrl() + "?Action=StorageCellCode&Service=it-electronic-price-tag&shopId=" + storeCode + "&serialid=" + serialId;
            logger.info("storageCellCode: shopid {} serialId {} 开始获取......", storeCode, serialId);

            logger.info("storageCellCode: url: {} uid:{}", url,GlobalVariable.uid);

            try {
                // The uid and skey headers are looked up per store in GlobalVariable. The same
                // header scheme is used by all three pullers.
                Request request = new Request.Builder()
                    .url(url)
                    .addHeader("uid", GlobalVariable.uid.get(storeCode))
                    .addHeader("skey", GlobalVariable.skey.get(storeCode))
                    .build();

                Response response = OkHttpUtil.execute(request);

                if (response.isSuccessful()) {
                    String storageCellCodeResponse = response.body().string();
                    JSONObject dataObject = JSON.parseObject(storageCellCodeResponse);
                    String code = dataObject.getString("code");
                    String message = dataObject.getString("message");
                    if (GlobalVariable.SuccessCode.equalsIgnoreCase(code)) {
                        logger.info("storageCellCode：shopid {}, code: {} message: {}",storeCode, code,message );
                        try {
                             // result.jsons is turned back into text and parsed as a list of maps.
                             // If parsing fails the method returns, leaving the serial unchanged
                             // so the page is asked for again next run.
                             listGoods = (List<Map<String, String>>) JSON.parse(dataObject.getJSONObject("result").get("jsons").toString());
                        } catch (Exception e) {
                            logger.error("storageCellCode：shopid {}, JSON解析失败  JSON : {}",storeCode,storageCellCodeResponse);
                            return;
                        }
                        // Copies productCode into goodsId and productBarcode into barcodeId, and
                        // tags each row with both store codes. The rows are changed in place.
                        for(Map<String, String> map : listGoods){
                            map.put("goodsId",map.get("productCode"));
                            map.put("barcodeId",map.get("productBarcode"));
                            map.put("customerStoreCode",customerStoreCode);
                            map.put("storeCode",storeCode);
                        }
                        //生成文件并上传
                        File file = makeFile("storageCellCode",storeCode);
                        dataWriter(file, listGoods);
                        // The upload throws a RuntimeException on failure. This try only catches
                        // IOException, so that error leaves the loop, skips the serial update and
                        // is logged by getGoodsData.
                        integrateShopWeb(file, storeCode);

                        String lastSerialId = dataObject.getJSONObject("result").getString("lastSerialid");
                        // The serial is advanced only after the file has been uploaded, so a page
                        // whose upload failed is requested again next run.
                        storageCellCodeSeriesIdMap.put(storeCode, lastSerialId);
                        logger.info("storageCellCode：shopid {}, lastSerialid {}", storeCode, lastSerialId);
                    } else if (GlobalVariable.CallOnCode.equalsIgnoreCase(code)) {
                        // A non-success code is only logged. listGoods is still empty, so the loop
                        // ends after this round.
                        logger.warn("storageCellCode：shopid {}, 访问异常 : {}", storeCode, "code:" + code + " message:" + message);
                    } else if (GlobalVariable.ParametersAbnormalCode.equalsIgnoreCase(code)) {
                        //参数错误
                        logger.warn("storageCellCode：shopid {}, 参数错误 : {}", storeCode, "code:" + code + " message:" + message);
                    } else {
                        logger.error("storageCellCode：shopid {}, 未知返回：{}", storeCode, "code:" + code + " message:" + dataObject.getString("message"));
                    }
                } else {
                    logger.error("storageCellCode：shopid {}, url: {}", storeCode, url);
                }

            } catch (IOException e) {
                logger.error("storageCellCode："+ storeCode + e.getMessage(), e);
            }
            //如果结果为空
            if(listGoods.isEmpty()){
                break;
            }
        }while(true);

        logger.info("---------------< " + storeCode + " 储位码接口运行完毕 >---------------");
    }


    /**
     * 实现获取商品数据接口
     */
    private void freshIncrement(String storeCode, String customerStoreCode) {
        List<Map<String, String>> listGoods;//商品
        List<Map<String, String>> listGoodsYh = new ArrayList<>();//转化后商品信息
        do {
            //查询商品基础信息
            listGoods = new ArrayList<>();
            // Unlike the other two pullers, the serial is put into the URL as the stored string,
            // without parsing it to Long.
            String serialId = freshSeriesIdMap.get(storeCode);
            String url = jobContext.getFreshUrl() + "?Action=FreshIncrement&Service=it-electronic-price-tag&shopId=" + storeCode + "&serialid=" + serialId + "&channelType=1";
            logger.info("freshIncrement: shopId {} serialId {} 开始获取......", storeCode, serialId);
            logger.info("freshIncrement: url : {} uid : {}", url,GlobalVariable.uid);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("uid", GlobalVariable.uid.get(storeCode))
                    .addHeader("skey", GlobalVariable.skey.get(storeCode))
                    .build();
            Response response;
            String freshIncrementResponse;
            try {
                response = OkHttpUtil.execute(request);
                // The whole body is read before the HTTP status is checked. An IOException ends
                // this step, and getGoodsData then goes on to the non-fresh pull.
                freshIncrementResponse = response.body().string();
            } catch (IOException e) {
                logger.error("freshIncrement：storeCode {}, failed msg: {}",storeCode,e.getMessage(),e);
                return;
            }
            if (response.isSuccessful()) {
                JSONObject dataObject = JSON.parseObject(freshIncrementResponse);
                String code = dataObject.getString("code");
                if (GlobalVariable.SuccessCode.equalsIgnoreCase(code)) {
                    try {
                        // A parse failure returns without advancing the serial, so the same page
                        // is requested next run.
                        listGoods = (List<Map<String, String>>) JSON.parse(dataObject.getJSONObject("result").get("jsons").toString());
                    } catch (Exception e) {
                        logger.info(String.format("freshIncrement：shopid %s, JSON解析失败  JSON : %s", storeCode, freshIncrementResponse));
                        return;
                    }

                    try {
                        // A missing goodsId, unitPrice or barcodeId makes formatFreshGoodsList
                        // throw, which ends this step here. The list in the log message is the one
                        // kept from the previous round.
                        listGoodsYh = formatFreshGoodsList(listGoods, storeCode,customerStoreCode);
                    } catch (Exception e) {
                        logger.info(String.format("freshIncrement：shopid %s, 数据格式处理出错listGoodsYh : %s", storeCode, listGoodsYh));
                        return;
                    }
                    try {
                        //生成文件，进入接口
                        File file = makeFile("freshIncrement",storeCode);
                        // Write and upload errors are caught here, unlike in getStorageCellCode,
                        // so the store goes on to the non-fresh pull and this page is fetched
                        // again next run.
                        dataWriter(file, listGoodsYh);
                        integrateShopWeb(file, storeCode);
                    } catch (Exception e) {
                        logger.info(String.format("freshIncrement：shopid %s, 发送数据到CDI错误 : %s", storeCode, listGoodsYh));
                        return;
                    }
                    String lastSerialId = dataObject.getJSONObject("result").getString("lastSerialid");
                    // The serial is advanced only after a successful upload. The next round asks
                    // for rows after this value.
                    freshSeriesIdMap.put(storeCode, lastSerialId);

                    logger.info("freshIncrement：shopid {}, current lastSerialid {}", storeCode, lastSerialId);
                } else {
                    logger.warn("freshIncrement：shopid {}, response : {}", storeCode, freshIncrementResponse);
                }
            } else {
                // An HTTP error status ends this step silently, with the serial unchanged.
                return;
            }
            // The loop ends on an empty page, which has still been written and uploaded, or on a
            // non-success code, which leaves listGoods empty.
            if(listGoods.isEmpty()){
                break;
            }
        }while(true);
    }

    /**
     * 格式化获取到的商品列表
     */
    private List<Map<String, String>> formatNoFreshGoodsList(List<Map<String, String>> listGoods, String storeCode,String customerStoreCode) {
        // Returns the same map objects, changed in place, in input order.
        List<Map<String, String>> listGoodsYh = new ArrayList<>();
        for (Map<String, String> notFreshGoods : listGoods) {
            // A null status becomes "". Known numeric codes are replaced by letter-coded labels,
            // for example "3" becomes "H 停售". Unknown codes are kept as they are.
            String goodsStatus = notFreshGoods.get("goodsStatus") == null ? "" : notFreshGoods.get("goodsStatus").toString();
            if ("0".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "B 正常商品");
            } else if ("2".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "A 新品");
            } else if ("3".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "H 停售");
            } else if ("6".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "L 退场");
            } else if ("7".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "K 永久停购");
            } else if ("9".equals(goodsStatus)) {
                notFreshGoods.put("goodsStatus", "E 暂时停购");
            } else {
                notFreshGoods.put("goodsStatus", goodsStatus);
            }
            //activeStatus 0无效 1有效 2有效不可订
            String activeStatus = notFreshGoods.get("activeStatus") == null ? "" : notFreshGoods.get("activeStatus").toString();
            if ("0".equals(activeStatus)) {
                notFreshGoods.put("activeStatus", "无效");
            } else if ("1".equals(activeStatus)) {
                notFreshGoods.put("activeStatus", "有效");
            } else if ("2".equals(activeStatus)) {
                notFreshGoods.put("activeStatus", "有效不可订");
            } else {
                notFreshGoods.put("activeStatus", activeStatus);
            }
            //存在价格检查
            String onlinePrice = notFreshGoods.get("onlinePrice") == null ? "0" : notFreshGoods.get("onlinePrice").toString();
            notFreshGoods.put("onlinePrice",onlinePrice);
            //qrCode
            String qrCode = notFreshGoods.get("qrCode") == null ? "" : notFreshGoods.get("qrCode").toString();
            notFreshGoods.put("qrCode",qrCode);
            notFreshGoods.put("customerStoreCode",customerStoreCode);
            notFreshGoods.put("storeCode", storeCode);
            listGoodsYh.add(notFreshGoods);
        }
        return listGoodsYh;
    }

    /**
     * 非生鲜接口
     */
    private void notFreshIncrement(String storeCode, String customerStoreCode) {
        List<Map<String, String>> listGoods;//商品
        List<Map<String, String>> itemList = new ArrayList<>();//转化后商品信息
        do {
            listGoods = new ArrayList<>();
            // Parsing throws NumberFormatException on a missing or non-numeric serial. This
            // escapes to getGoodsData and skips the storage-cell pull for the store.
            Long serialId = Long.parseLong(notFreshSeriesIdMap.get(storeCode));
            String url = jobContext.getFreshUrl() + "?Action=IsNotFreshIncrement&Service=it-electronic-price-tag&shopId=" + storeCode + "&serialid=" + serialId + "&channelType=1";
            logger.info("notFreshIncrement: shopId {} serialId {} 开始获取......", storeCode, serialId);
            logger.info("notFreshIncrement: url: {} uid: {}", url, GlobalVariable.uid.get(storeCode));


            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("uid", GlobalVariable.uid.get(storeCode))
                    .addHeader("skey", GlobalVariable.skey.get(storeCode))
                    .build();

            Response response;
            String notFreshIncrementResponse;
            try {
                response = OkHttpUtil.execute(request);
                // The body is read before the status check. An IOException ends this step, and the
                // store then goes on to the storage-cell pull.
                notFreshIncrementResponse = response.body().string();
            } catch (IOException e) {
                logger.error("notFreshIncrement： storeCode {}, failed msg {}",storeCode,e.getMessage(),e);
                return;
            }

            if (response.isSuccessful()) {
                JSONObject dataObject = JSON.parseObject(notFreshIncrementResponse);
                String code = dataObject.getString("code");
                if (GlobalVariable.SuccessCode.equalsIgnoreCase(code)) {
                    try {
                        // A parse failure returns without touching the serial.
                        listGoods = (List<Map<String, String>>) JSON.parse(dataObject.getJSONObject("result").get("jsons").toString());
                    } catch (Exception e) {
                        logger.error("notFreshIncrement：shopid {}, JSON解析失败  JSON : {}", storeCode, notFreshIncrementResponse);
                        return;
                    }
                    try {
                        // Formatting only defaults and relabels fields, but any exception it
                        // throws still ends this step, and the serial stays unchanged.
                        itemList = formatNoFreshGoodsList(listGoods, storeCode,customerStoreCode);
                    } catch (Exception e) {
                        logger.error("notFreshIncrement：shopid {}, 数据格式处理出错listGoodsYh : {}", storeCode, itemList);
                        return;
                    }
                    try {
                        //生成文件 进入接口
                        File file = makeFile("notFreshIncrement",storeCode);
                        // dataWriter deletes the partial file and rethrows on failure, and
                        // integrateShopWeb deletes the file after the upload. Either failure is
                        // caught here and skips the serial update.
                        dataWriter(file, itemList);
                        integrateShopWeb(file,storeCode);
                    } catch (Exception e) {
                        logger.error("notFreshIncrement：shopid {}, 发送数据到CDI错误 : {}",storeCode,e.getMessage(), e);
                        return;
                    }
                    //更新本地最新序列号
                    String lastSerialId = dataObject.getJSONObject("result").getString("lastSerialid");
                    // The serial moves forward only once this page has been uploaded.
                    notFreshSeriesIdMap.put(storeCode,lastSerialId);
                    logger.info("notFreshIncrement：shopid {}, current lastSerialid {}", storeCode, lastSerialId);
                } else {
                    logger.warn("notFreshIncrement：shopid {}, response : {}", storeCode,notFreshIncrementResponse);
                }
            } else {
                // An HTTP error status returns silently, with the serial unchanged.
                return;
            }
            // An empty page, or a non-success code that left listGoods empty, ends the paging.
            if(listGoods.isEmpty()){
                break;
            }
        }while(true);
    }

    /**
     * 生鲜接口处理
     */
    private List<Map<String, String>> formatFreshGoodsList(List<Map<String, String>> listGoods, String storeCode,String customerStoreCode) {
        // Rows are changed in place and collected in input order. A missing required field makes
        // the whole page fail.
        List<Map<String, String>> listGoodsYh = new ArrayList<>();
        for (Map<String, String> freshGoods : listGoods) {
            //商品码 需要添加PLU
            String goodsId = freshGoods.get("goodsId") == null?freshGoods.get("goodsid").trim():freshGoods.get("goodsId").trim();
            String pluNo = freshGoods.get("pluNo");
            freshGoods.put("goodsId",goodsId + "_" + pluNo);
            //商品价格处理
            String unitPriceText = freshGoods.get("unitPrice").trim().isEmpty() ? "0" : freshGoods.get("unitPrice").trim();
            double unitPriceValue = Double.parseDouble(unitPriceText) / 100;
            //判定售卖模式，按公斤售卖时换算为500g价格
            if ("KG".equalsIgnoreCase(freshGoods.get("salesMode")) || "千克".equals(freshGoods.get("salesMode")) ||
                "1000g".equalsIgnoreCase(freshGoods.get("salesMode")) || "公斤".equalsIgnoreCase(freshGoods.get("salesMode")) ||
                "1000克".equals(freshGoods.get("salesMode"))) {
                freshGoods.put("unitName", "500g");
                // For the kilogram modes the price is divided by 2.0 through PriceUtil to give a
                // 500 g price, so 15.98 becomes 7.99, and the unit is set to "500g".
                freshGoods.put("price", PriceUtil.divide(unitPriceValue,2.0, 2).toString());
            }else {
                //除公斤的售卖模式存进去
                freshGoods.put("price", unitPriceValue + "");
                freshGoods.put("unitName", freshGoods.get("salesMode"));
            }
            //存在售价检查
            String onlinePrice = freshGoods.get("onlinePrice") == null ? "0" : freshGoods.get("onlinePrice");
            freshGoods.put("onlinePrice",onlinePrice);
            //补充商品产地（producing）、规格（spec）、活动开始日期（promstartDate）活动结束日期（promendDate）
            freshGoods.put("producing", freshGoods.get("origin"));
            freshGoods.put("spec", freshGoods.get("specification"));
            freshGoods.put("promendDate",freshGoods.get("endDate"));
            freshGoods.put("promstartDate", freshGoods.get("startDate"));
            freshGoods.put("customerStoreCode",customerStoreCode);
            freshGoods.put("storeCode", storeCode);
            //修正条码字段
            if(freshGoods.get("barcodeId").trim().startsWith("23") ||
                    freshGoods.get("barcodeId").trim().startsWith("29")){
                freshGoods.put("barcodeId",freshGoods.get("pluNo"));
            }
            listGoodsYh.add(freshGoods);
        }
        return listGoodsYh;
    }

    /**
     * 创建文件
     */
    private File makeFile(String type, String storeCode) {
        // Files for one store are made one after another by a single task, so the millisecond
        // timestamp plus the store code keeps names apart.
        String batchTime = SDF_DATETIME.format(new Date());
        String batchId = batchTime + '-' + storeCode;
        // The name is type-time-store-store, with the store code appearing twice, for example
        // "notFreshIncrement-<time>-S01-S01". The same name is used on the FTP server.
        File dataFile = new File(jobContext.getTmpDir(), type + "-" + batchId + "-" + storeCode);
        if (!dataFile.exists()) {
            try {
                // A creation failure is only printed. dataWriter's FileWriter creates the file
                // anyway.
                dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logger.info("文件名称：" + dataFile.getAbsolutePath());
        return dataFile;
    }
    /**
     * 创建序列号缓存文件
     */
    private File makeCatchFile(String fileName) {
        Date updateTime = new Date();
        logger.info("对接开始时间：" + updateTime);
        // The fixed name in the catch directory makes the constructor's read and processData's
        // write use the same file.
        File dataFile = new File(jobContext.getCatchDir(), fileName);
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logger.info("文件名称：" + dataFile.getAbsolutePath());
        return dataFile;
    }

    /**
     * 写入数据到指定的文件
     */
    private void dataWriter(File dataFile, List<Map<String, String>> listGoods) {
        logger.info("写入文件：" + dataFile.getName() + "-Begin");
        // The file is opened in append mode and each row is written as one JSON line.
        try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile, true))) {
            for (Map<String, String> map : listGoods) {
                try {
                    writer.println(jobContext.getJsonAPI().toJson(map));
                } catch (Exception e) {
                    throw new RuntimeException("Error dumping store price data :", e);
                }
            }
            //PrintWriter不抛出写入异常（如磁盘已满），需检查
            if (writer.checkError()) {
                throw new IOException("写入文件出错：" + dataFile.getName());
            }
        } catch (Exception e) {
            logger.error("Error exporting data to file, {}", e.getMessage(), e);
            // Any failure deletes the partial file and rethrows, so callers skip both the upload
            // and the serial update.
            dataFile.delete();
            throw new RuntimeException("Error exporting data to file", e);
        }
        logger.info("写入文件：" + dataFile.getName() + "-End");
    }

    /**
     * 写入序列号缓存文件
     */
    private void dataWriterInt(File dataFile, ConcurrentHashMap<String, ConcurrentHashMap<String,String>> map) {
        logger.info("写入序列号缓存文件：" + dataFile.getName() + "-Begin");
        try {
            // The file is opened in overwrite mode and the whole nested map is written as a single
            // line, which matches readCatch, where the last line read wins.
            try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile, false))) {
                writer.write(jobContext.getJsonAPI().toJson(map));
            } catch (Exception e) {
                throw new RuntimeException("Error dumping store price data :", e);
            }
        } catch (Exception e) {
            // A failed cache write is only logged. The run ends normally, and the next run resumes
            // from the older cache contents.
            logger.error("Error exporting data to file, {}", e.getMessage(), e);
        }
        logger.info("写入序列号缓存文件：" + dataFile.getName() + "-End");
    }

    /**
     * 读取缓存文件
     */
    private Map<String, Object> readCatch(File file) {
        FileInputStream fileIs = null;
        BOMInputStream bomIs = null;
        // An empty map is returned when the file is missing, empty or unreadable, so every store
        // then starts from "0".
        Map<String, Object> map = new ConcurrentHashMap<>();
        if (file == null || !file.exists()) {
            logger.info("序列号文缓存件不存在!将进行全量对接...");
        } else {
            try {
                fileIs = new FileInputStream(file);
                // BOMInputStream drops a leading UTF-8 byte-order mark, so the JSON parser sees
                // clean text.
                bomIs = new BOMInputStream(fileIs);
                try (
                        BufferedReader reader = new BufferedReader(new InputStreamReader(bomIs, StandardCharsets.UTF_8), 5 * 1024 * 1024);
                ) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line replaces the map, so only the last parsable line counts. A
                        // parse error is logged and keeps what was read before it.
                        map = jobContext.getJsonAPI().parseToMap(line);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            } catch (FileNotFoundException e) {
                logger.error("序列号缓存文件读取失败 ： ",e);
            } finally {
                if (null != fileIs) {
                    try {
                        fileIs.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                if (null != bomIs) {
                    try {
                        bomIs.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 发送至ShopWeb
     */
    private void integrateShopWeb(File dataFile, String storeCode) {
        Duration duration = new Duration();
        logger.info("发送数据给generic-cdi模块 ...");
        try {
            // The temp file is deleted in the finally block whether or not the upload succeeds. An
            // upload exception still reaches the caller after the delete.
            integrateStore(dataFile,storeCode);
        } finally {
            if (dataFile.delete()) {
                logger.info(String.format("删除临时文件 %s 成功", dataFile));
            } else {
                logger.info(String.format("删除临时文件 %s 失败", dataFile));
            }
        }

        logger.info(String.format("发送数据给Generic CDI模块完成 耗时 %dms", duration.getTotal()));
    }

    /**
     * 通过FTP导出文件到CDI
     */
    private void integrateStore(File dataFile, String storeCode) {
        FtpClientWrap ftpClient = null;
        try {
            // A new FTP connection is opened for every file, using the context's host, port and
            // credentials.
            ftpClient = new FtpClientWrap();
            ftpClient.connectServer(jobContext.getFtpServerHost(),
                jobContext.getFtpServerPort(),
                jobContext.getFtpUsername(),
                jobContext.getFtpPassword());
            ftpClient.setFileTypeToBinary();
            // The result of makeDirectory is not checked, so a directory that already exists does
            // not stop the upload.
            ftpClient.makeDirectory(storeCode);
            ftpClient.changeWorkingDirectory(storeCode);
            // The file is uploaded into the store's directory under its local file name.
            ftpClient.uploadFile(dataFile.getAbsolutePath(), dataFile.getName());
            Thread.sleep(100);
            // The connection is closed here and again in the finally block. Errors from that
            // second close are only logged.
            ftpClient.closeServer();
        } catch (Exception e) {
            logger.error("导出对接数据到文件出错。", e);
            // Every failure, interruption included, becomes a RuntimeException, which is how
            // callers learn that the upload did not happen.
            throw new RuntimeException("导出对接数据到文件出错。", e);
        } finally {
            if (ftpClient != null) {
                try {
                    ftpClient.closeServer();
                } catch (Exception ex) {
                    logger.error("关闭FTP连接出错", ex);
                }
            }
        }
    }

}
