// Stand-in for trinea android-common's FileNameRuleImageUrl: not served by any registry. It names
// the file an image url is cached under: the url with every character unfit for a file name
// turned into '_'.
package cn.trinea.android.common.service.impl;

public class FileNameRuleImageUrl {

    public String getFileName(String imageUrl) {
        return imageUrl.replaceAll("[^\\w.-]", "_");
    }
}
