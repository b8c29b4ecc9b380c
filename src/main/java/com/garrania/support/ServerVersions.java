/*
 * Parses a server version XML and keeps only the child elements whose platform attribute equals
 * Bridge.getSubChannel(), each turned into a VersionItem. findItem then returns the first item
 * matching target, resolution and tag. As a side effect, parsing also sets the alarm delay on
 * MyAlarm and the alarm list URL on Config.
 */
package com.garrania.support;

import android.util.Log;

import com.garrania.alarm.MyAlarm;
import com.garrania.plugin.Bridge;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerVersions {
    private ArrayList<VersionItem> mItemList;
    public ServerVersions(){
        mItemList = new ArrayList<VersionItem>();
    }
    
    public boolean loadFromFile(String filePath){
        DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docBFactory.newDocumentBuilder();
            Document doc;

            try (FileInputStream in = new FileInputStream(filePath)) {
                doc = docBuilder.parse(in);
            }

            Element docEle = doc.getDocumentElement();
            NodeList nodeList = docEle.getChildNodes();
            Node node;
            Element element;
 
            for (int i = 0, len = nodeList.getLength(); i < len; i++)
            {
                node = nodeList.item(i);
                if (node instanceof Element)
                {
                    element = (Element) node;
                    // Elements for other channels are skipped without reading any of their
                    // attributes.
                    if(element.getAttribute("platform").equals(Bridge.getSubChannel())){
                    	VersionItem item = new VersionItem();
                    	item.target = element.getAttribute("target");
                        item.resolution = element.getAttribute("resolution");
                        // Both version fields must be integers; a bad value throws and the method
                        // returns false, while items added before it remain in the list.
                        item.versin = Integer.parseInt(element.getAttribute("version"));
                        item.tag = element.getAttribute("tag");
                        item.apkUrl = element.getAttribute("appurl");
                        item.resUrl = element.getAttribute("resurl");
                        item.resVersion = Integer.valueOf(element.getAttribute("resVersion"));
                         //静默报警延时时间
                        MyAlarm.DelayTimeSeed = Long.parseLong( element.getAttribute("alarmDelayTime") );
                        //静默报警文件列表URL
                        Config.ALARM_LIST_URL = element.getAttribute("alarmListUrl");
                        
                        // The static alarm fields are overwritten by each matching element, so the
                        // last one keeps its values.
                        mItemList.add(item);
                    }
                }
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Linear search with case-sensitive equals that returns the first match. When none matches it
     * logs an error with a stack trace and returns null, which callers must handle.
     */
    public VersionItem findItem(String target, String resolution, String tag){
        for(int i = 0; i < mItemList.size(); ++i){
            VersionItem item = mItemList.get(i);
            if(item.target.equals(target) && item.resolution.equals(resolution) && item.tag.equals(tag)){
                return item;
            }
        }
        Log.e("Tiny", "serverVersions.xml lose target platform!!! Please check file to update", new Exception().fillInStackTrace());
        return null;
    }

    /**
     * An inner class, so each item keeps a reference to its enclosing ServerVersions; versin holds
     * the "version" attribute.
     */
    public class VersionItem {
        public String target;
        public String resolution;
        public int versin;
        public String tag;
        public String apkUrl;
        public String resUrl;
        public int resVersion;
    }
}
