/*
 * Boots and runs a periodic data-extraction job. initialize() loads config.properties and the
 * Spring context into the static JOBCONTEXT. It checks the store list, the temporary and cache
 * directories and the FTP settings, then stores locale, time zone, charset, delay and the
 * remaining settings. run() reads JOBCONTEXT, so initialize() must succeed first. run() may delete
 * cached files, calls Authorization, starts GenericCDIServer, then repeats
 * ExtractDataJob.processData on a one-thread scheduler and blocks until that schedule ends. main
 * and start both perform initialize-then-run, and stop ends the JVM.
 */
package com.brirezo.cdi.yonghuichaoshi;

import com.brirezo.cdi.generic.GenericCDIServer;
import com.brirezo.cdi.generic.json.JsonAPI;
import com.brirezo.cdi.pojo.JobContext;
import com.brirezo.cdi.utils.MapTransUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 数据采集程序入口类。  
 * 
 */
public class DataExtractor implements Runnable {
  private final static Logger logger = LoggerFactory.getLogger(DataExtractor.class);
  
  /**
   * Static and null until initialize() assigns it; run() and ExtractDataJob read settings from it.
   */
  public static JobContext JOBCONTEXT ;
  
  // 通用对接底层服务器实例。
  private GenericCDIServer cdiServer;
  
  // 是否对缓存执行清理。
  private boolean cleanCache = true;
  
  /**
   * Every required setting that is missing or invalid throws IllegalArgumentException, and any
   * value set before the failure stays in JOBCONTEXT.
   */
  public void initialize() throws Exception {
    JOBCONTEXT=new JobContext();
    // 构建配置文件参数管理类实例。
    PropertiesConfiguration configuration = new PropertiesConfiguration("config.properties") ;
    JOBCONTEXT.setConfiguration(configuration);
    
    // 装载Spring配置文件。
    ApplicationContext applicationContext = new ClassPathXmlApplicationContext("applicationContext.xml");
    JOBCONTEXT.setSpringContext(applicationContext);
    // Spring's getBean throws if no bean has this name, which aborts initialization.
    JOBCONTEXT.setJsonAPI((JsonAPI)applicationContext.getBean("jacksonJsonAPI"));
    
    // 验证本次任务需要开通的门店。
    JOBCONTEXT.setEnabledStores(MapTransUtil.parsePropertyMap(configuration, "customer.enabled.stores"));
    // Stops start-up when the store list is empty.
    if (JobContext.getAllStores().isEmpty()) {
      throw new IllegalArgumentException("config.properties中没有配置任何开通门店code。");
    }
    
    // 创建系统临时文件目录。
    File tmpDir = new File(configuration.getString("system.temporary.dir", "tmp"));
    // An existing path must be a writable directory; a missing one is created with its parent
    // directories, and a failed mkdirs throws.
    if (tmpDir.exists()) {
      if (!tmpDir.isDirectory()) {
        throw new IllegalArgumentException("临时文件目录设定的不是一个目录: " + tmpDir.getAbsolutePath());
      }
      if (!tmpDir.canWrite()) {
        throw new IllegalArgumentException("临时文件目录没有写权限: " + tmpDir.getAbsolutePath());
      }
    } else {
      if (!tmpDir.mkdirs()) {
        throw new IllegalArgumentException("没有权限创建临时文件目录: " + tmpDir.getAbsolutePath());
      }
    }
    JOBCONTEXT.setTmpDir(tmpDir);
    
    // ***************系统缓存目录*****************************
    File catchDir = new File(configuration.getString("system.temporary.catch", "catch"));
    // The cache directory follows the same rules as the temporary directory, defaulting to "catch"
    // relative to the working directory.
    if (catchDir.exists()) {
      if (!catchDir.isDirectory()) {
        throw new IllegalArgumentException("临时文件目录设定的不是一个目录: " + catchDir.getAbsolutePath());
      }
      if (!catchDir.canWrite()) {
        throw new IllegalArgumentException("临时文件目录没有写权限: " + catchDir.getAbsolutePath());
      }
    } else {
      if (!catchDir.mkdirs()) {
        throw new IllegalArgumentException("没有权限创建临时文件目录: " + catchDir.getAbsolutePath());
      }
    }
    JOBCONTEXT.setCatchDir(catchDir);
    
    
    
    // 获取通用对接模块FTP目录地址信息。
    String ftpServerHost = configuration.getString("generic.ftpserver.host");
    // getString returns null only when the key is absent, so an empty value still passes this
    // check.
    if (ftpServerHost == null) {
      throw new IllegalArgumentException("config.properties中没有找到通用对接模块FTP服务器主机地址: generic.ftpserver.host");
    }
    JOBCONTEXT.setFtpServerHost(ftpServerHost);
    
    // 0 is the default and marks the key as missing, so a configured port of 0 is also rejected.
    int ftpServerPort = configuration.getInt("generic.ftpserver.port", 0);
    if (ftpServerPort == 0) {
      throw new IllegalArgumentException("config.properties中没有找到通用对接模块FTP服务器端口号: generic.ftpserver.port");
    }
    JOBCONTEXT.setFtpServerPort(ftpServerPort);
    
    String ftpUsername = configuration.getString("generic.ftpserver.username");
    if (ftpUsername == null) {
      throw new IllegalArgumentException("config.properties中没有找到登录通用对接模块FTP服务器的用户名: generic.ftpserver.username");
    }
    JOBCONTEXT.setFtpUsername(ftpUsername);
    
    
    
    
    String ftpPassword = configuration.getString("generic.ftpserver.password");
    if (ftpPassword == null) {
      throw new IllegalArgumentException("config.properties中没有找到登录通用对接模块FTP服务器的密码: generic.ftpserver.password");
    }
    JOBCONTEXT.setFtpPassword(ftpPassword);
    // 系统区域、时区与字符集配置。
    Locale locale = new Locale(configuration.getString("system.locale", "zh_CN"));
    JOBCONTEXT.setLocale(locale);
    
    // TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of failing.
    TimeZone timeZone = TimeZone.getTimeZone(configuration.getString("system.timezone", "Asia/Shanghai"));
    JOBCONTEXT.setTimeZone(timeZone);
    
    JOBCONTEXT.setCharset(configuration.getString("system.charset", "UTF-8"));
    // 获取系统集成任务执行间隔，单位：秒。
    int integrationDelay = configuration.getInt("system.integration.delay", 180);
    JOBCONTEXT.setIntegrationDelay(integrationDelay);



    // 读取对应字段名称
    JOBCONTEXT.setFieldName(configuration.getList("shopweb.fieldname.map"));
    // getInt without a default throws NoSuchElementException when the key is absent.
    JOBCONTEXT.setExecutorsNumber(configuration.getInt("executors.number"));

    JOBCONTEXT.setUserUrl(configuration.getString("auth.secret.user.url"));
    // Parsed by MapTransUtil in the same way as the enabled store list.
    JOBCONTEXT.setSecret(MapTransUtil.parsePropertyMap(configuration, "secret" )) ;
    JOBCONTEXT.setFreshUrl(configuration.getString("fresh.url"));
    JOBCONTEXT.setIsnotFreshUrl(configuration.getString("isnot.fresh.url"));

    // Defaults to 10 when retryCount is not configured.
    JOBCONTEXT.setRetryCount(configuration.getInteger("retryCount", 10));

  }
  
  @Override
  public void run() {
    // 执行缓存清理代码。
    if (cleanCache) {
      logger.info(">>> 清除缓存操作开始 ！");
      File rootDir = new File(JOBCONTEXT.getConfiguration().getString("root.dir", "data"));
      // Only plain files directly under the root directory are deleted; subdirectories and their
      // contents stay, and files that fail to delete are skipped without a log.
      if (rootDir.exists() && rootDir.isDirectory()) {
        for (File f : rootDir.listFiles()) {
          if (f.isFile() && f.delete()) {
            logger.info("清理缓存文件: " + f.getAbsolutePath());
          }
        }
      }
    }
    // Runs on the calling thread, so it completes before the server starts and before the first
    // extraction.
    Authorization authorization =new Authorization();
    authorization.getInfo();

    Future<?> future = null;
    // A single worker thread means two processData calls never run at the same time.
    ScheduledExecutorService executorService =  Executors.newScheduledThreadPool(1) ; 
    try  {
      logger.info("启动Generic CDI Server");
      logger.info("Hanshow-integration-C005-B08");
      this.cdiServer = new GenericCDIServer(JOBCONTEXT.getConfiguration());
      this.cdiServer.start();
      
      // 构建业务控制器对象实例。
        ExtractDataJob  job = new ExtractDataJob(JOBCONTEXT) ;  
          // Exceptions are caught inside the task because a periodic task that throws is never run
          // again; an initial delay of 0 starts the first run at once.
          future = executorService.scheduleWithFixedDelay(() -> {
            try {
              job.processData();
            } catch (Exception e) {
              logger.error(e.getMessage(), e);
            }
          }, 0, JOBCONTEXT.getIntegrationDelay(),TimeUnit.SECONDS);
          
          // 主线程等待任务调度线程执行完成。
          future.get() ;
    } catch (InterruptedException e) {
      logger.error("收到中止信号", e);
    } catch (ExecutionException e) {
      logger.error("执行过程发生异常", e);
    } catch (Exception e) {
      logger.error("处理异常。", e);
    } finally {
      // 终止提数线程。
      if (future != null) {
        if (!future.isDone()) {
          future.cancel(true);
        }
      }
      
      // 终止任务调度器线程池。
      executorService.shutdownNow();
    }
  }
  
  
  /**
   * Exits with status -1 when initialization fails, so run() is never reached with an incomplete
   * context.
   */
  public static void main(String[] args) {
    DataExtractor extractor = new DataExtractor();
    try {
      extractor.initialize();
    } catch (Exception e) {
      logger.error("初始化失败。", e);
      System.exit(-1);
    }
    extractor.run();
  }

  /**
   * Performs the same initialize-then-run sequence as main, with an English log message.
   */
  public static void start(String[] args) {
    DataExtractor extractor = new DataExtractor();
    try {
      extractor.initialize();
    } catch (Exception e) {
      logger.error("###Initialization failed###", e);
      System.exit(-1);
    }
    extractor.run();
  }

  /**
   * Ends the JVM with status 0; finally blocks on other threads, including the one blocked in
   * run(), do not execute.
   */
  public static void stop(String[] args) {
    System.exit(0);
  }


}
