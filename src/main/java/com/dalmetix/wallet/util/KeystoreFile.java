/*
 * Stores a single keystore string in a file under the app's private files directory, and reads it
 * back or deletes it. Each of the three methods builds the same path from getFilesDir and
 * KEYSTORE_FILE_NAME. The constant's leading slash supplies the separator.
 */
package com.dalmetix.wallet.util;

import com.dalmetix.wallet.common.AppHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class KeystoreFile {

    public static final String KEYSTORE_FILE_NAME = "/kcashPrivateKey.keystore";

    public static final String ETH_TOKEN_FILE = "eth_token.json";

    public static final String TOKEN_CONFIG_FILE = "token_config.json";

    /**
     * 生成keystore文件
     * @param keystore
     * @return false when the file could not be written
     */
    public static boolean writeKeystore(String keystore) {
        String filePath = AppHolder.getApp().getApplicationContext().getFilesDir().getPath();
        try {
            // FileWriter without append replaces any earlier keystore. The method returns false if
            // writing fails.
            FileWriter fw = new FileWriter(filePath + KEYSTORE_FILE_NAME);
            BufferedWriter out = new BufferedWriter(fw);
            out.write(keystore);
            out.flush();
            out.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 读取keystore文件里的内容
     * @return
     */
    public static String readKeystore() {
        String filePath = AppHolder.getApp().getApplicationContext().getFilesDir().getPath();
        String result = null;
        File file = new File(filePath + KEYSTORE_FILE_NAME);
        // A missing file, a read error or a NullPointerException all return "", so callers cannot
        // tell them apart from an empty file.
        if (!file.exists()) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath + KEYSTORE_FILE_NAME));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a multi-line file comes back joined into one
                // line.
                sb.append(line);// 拼接每一行
            }
            reader.close();
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            return "";
        }
        return result;
    }

    public static boolean deleteKeystore() {
        String filePath = AppHolder.getApp().getApplicationContext().getFilesDir().getPath();
        String filePathAll = filePath + KEYSTORE_FILE_NAME;
        File file = new File(filePathAll);
        // Returns false when no regular file exists there or when the delete fails.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

}
