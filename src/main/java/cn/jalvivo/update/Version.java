/*
 * Parses an update descriptor from JSON into a dotted version array, a description and a package
 * path, and compares version arrays numerically, part by part.
 */
package cn.jalvivo.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息类
 */
public class Version {
    
    /**
     * 版本号 x.y.z
     */
    public int[] version;
    /**
     * 升级描述
     */
    public String des;
    /**
     * 安装包下载路径
     */
    public String apk;
    
    /**
     * Splits on literal dots, and each part must parse as an int, so "1.2.10" gives {1,2,10}.
     */
    public static int[] versionFrom(String _version){
        String[] vs=_version.split("\\.");
        int[] ret=new int[vs.length];
        for(int i=0,t=vs.length;i<t;i++){
            ret[i]=Integer.parseInt(vs[i]);
        }
        return ret;
    }
    
    public Version(JSONObject json){
        try {
            String sVersion=json.getString("version");
            version=Version.versionFrom(sVersion);
            des=json.getString("des");
            if(des!=null){
                // Turns each paragraph tag into a line break.
                des=des.replace("<p>","\n");
            }
            apk=json.getString("apk");
            
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing field leaves no usable version: the caller gets the error.
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Missing trailing parts count as zero, so {1,2} equals {1,2,0}; {1,3} against {1,2,5} returns
     * 3-2=1, positive meaning v1 is newer.
     */
    public static int compareVersion(int[] v1,int[] v2){
        int ret=0;
        int i=0,len=Math.max(v1.length,v2.length);
        while (i<len){
            int c0=(i>=v1.length)?0:v1[i];
            int c1=(i>=v2.length)?0:v2[i];
            if(c0!=c1){
                ret=c0-c1;
                break;
            }
            i++;
        }
        return ret;
    }
}
