/*
 * Loads a resource version manifest from XML into a root version number and two maps keyed by item
 * name, one holding each item's value and one its size. The XML can come from a zip unpacked
 * beside itself, a classpath resource or a plain file. assignToSharedpreferences copies the value
 * map into preferences.
 */
package com.garrania.support;

import android.content.SharedPreferences;

import com.hireal.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResVersions {
    private int mVersion;
    /**
     * Item name to its value attribute; mSizeMap uses the same keys for the size attribute.
     */
    private HashMap<String, String> mItemMap;
    private HashMap<String, Long> mSizeMap;
    public ResVersions(){
        mItemMap = new HashMap<String,String>();
        mSizeMap = new HashMap<String, Long>();
    }
    
    public boolean loadFromZip(String path){
    	// The zip is unpacked into the directory that FileUtils.getFilePath returns, and the
    	// manifest is then read from Config.RESOURCE_VERSION_FILE_NAME inside it.
    	String dir = FileUtils.getFilePath(path);
    	boolean b = FileUtils.unzip(path,dir);
    	if(b){
    		return loadFromFile(dir+File.separator+Config.RESOURCE_VERSION_FILE_NAME, false);
    	}else{
    		return false;
    	}
    }
    
    public boolean loadFromFile(String path, boolean inassets){
        DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docBFactory.newDocumentBuilder();
            Document doc;
            if (inassets == true)
            {
                // With inassets true the file is read through getClass().getResourceAsStream, a
                // classpath lookup, so a missing resource ends in the catch and returns false.
                try (InputStream in = getClass().getResourceAsStream(path)) {
                    doc = docBuilder.parse(in);
                }
            } else
            {
                try (InputStream in = new FileInputStream(path)) {
                    doc = docBuilder.parse(in);
                }
            }
            Element docEle = doc.getDocumentElement();
            // The root "value" attribute must be an integer, so value="12" gives 12; a missing or
            // non-numeric value throws and the load returns false.
            mVersion = Integer.parseInt(docEle.getAttribute("value"));
            NodeList nodeList = docEle.getChildNodes();
            Node node;
            Element element;
 
            for (int i = 0, len = nodeList.getLength(); i < len; i++)
            {
                node = nodeList.item(i);
                // Only direct child elements are read; text and whitespace nodes are skipped.
                if (node instanceof Element)
                {
                    element = (Element) node;
                    // A duplicate name overwrites the earlier entry. The value is stored before
                    // the size is parsed, so a bad size leaves that value in mItemMap while the
                    // method returns false.
                    mItemMap.put(element.getAttribute("name"), element.getAttribute("value"));
                    mSizeMap.put(element.getAttribute("name"), Long.parseLong(element.getAttribute("size")));
                }
            }
            // The maps are never cleared, so a second load merges into the first.
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public int getVersion()
    {
        return mVersion;
    }
 
    private boolean exist(String name)
    {
        return mItemMap.containsKey(name);
    }
 
    private String getValue(String name)
    {
        return mItemMap.get(name);
    }
 
    private void setValue(String name, String value)
    {
        mItemMap.put(name, value);
    }
    
    
    public void assignToSharedpreferences(SharedPreferences.Editor refEditor){
        // Clearing first leaves the editor holding only the manifest entries; commit writes
        // synchronously.
        refEditor.clear();
        Iterator<HashMap.Entry<String,String>> iter = mItemMap.entrySet().iterator();
        while(iter.hasNext()){
            HashMap.Entry<String,String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            refEditor.putString(name, value);
        }
        refEditor.commit();
    }
    
    /**
     * Both getters return the live maps, so changes made by the caller change this object.
     */
    public HashMap<String, String> getMap(){
        return mItemMap;
    }
    public HashMap<String, Long> getSizeMap(){
        return mSizeMap;
    }
}
