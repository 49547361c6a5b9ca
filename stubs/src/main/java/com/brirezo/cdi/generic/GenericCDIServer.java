package com.brirezo.cdi.generic;

import java.io.File;
import java.util.Collections;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * 替身（stand-in）：通用对接模块（generic CDI module）的接收端。
 * 在进程内启动FTP服务器，上传的文件落在 root.dir/门店code/ 下；
 * 转发给电子价签服务器的部分不重建，收到的文件即为程序的输出。
 */
public class GenericCDIServer {

    private final PropertiesConfiguration configuration;

    public GenericCDIServer(PropertiesConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() throws FtpException {
        File rootDir = new File(configuration.getString("root.dir", "data"));
        rootDir.mkdirs();

        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(configuration.getString("generic.ftpserver.username"));
        user.setPassword(configuration.getString("generic.ftpserver.password"));
        user.setHomeDirectory(rootDir.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(configuration.getInt("generic.ftpserver.port"));

        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.setUserManager(userManager);
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.createServer().start();
    }
}
