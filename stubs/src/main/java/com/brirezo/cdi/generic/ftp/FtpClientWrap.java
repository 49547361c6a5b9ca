package com.brirezo.cdi.generic.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * 替身（stand-in）：通用对接模块的FTP客户端封装，基于commons-net，被动模式，只含本项目调用的方法。
 */
public class FtpClientWrap {

    private final FTPClient ftpClient = new FTPClient();

    /**
     * 连接并登录FTP服务器，登录被拒绝时抛出异常
     */
    public void connectServer(String host, int port, String username, String password) throws IOException {
        ftpClient.connect(host, port);
        if (!ftpClient.login(username, password)) {
            closeServer();
            throw new IOException("FTP登录失败: " + username + "@" + host + ":" + port);
        }
        ftpClient.enterLocalPassiveMode();
    }

    public void setFileTypeToBinary() throws IOException {
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * 创建目录，目录已存在时不报错
     */
    public void makeDirectory(String dir) throws IOException {
        ftpClient.makeDirectory(dir);
    }

    public void changeWorkingDirectory(String dir) throws IOException {
        if (!ftpClient.changeWorkingDirectory(dir)) {
            throw new IOException("FTP切换目录失败: " + dir);
        }
    }

    public void uploadFile(String localPath, String remoteName) throws IOException {
        try (InputStream in = new FileInputStream(localPath)) {
            if (!ftpClient.storeFile(remoteName, in)) {
                throw new IOException("FTP上传失败: " + remoteName + " " + ftpClient.getReplyString());
            }
        }
    }

    /**
     * 断开连接，可重复调用
     */
    public void closeServer() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }
}
