/*
 * Carries the parameters of one recognition request: engine model type, result text format and
 * result content type, all given by the caller. It also holds a sub-service type that is always 1,
 * because no constructor or setter changes it. All values are read through getters only.
 */
package com.tencent.aai.model.type;

/**
 * AudioRecognizeTemplate
 * 语音识别请求参数类
 */
public class AudioRecognizeTemplate {

    /**
     * 引擎模型类型
     */
    private int engineModelType;

    /**
     * 识别子服务类型，固定为1
     */
    private int subServiceType = 1;

    /**
     * 识别结果返回的文本格式类型
     */
    private int resultTextFormat;

    /**
     * 识别结果返回的结果内容类型
     */
    private int resType = 0;

    /**
     * 请求一个语音识别的模板.
     *
     * @param engineModelType 引擎模型类型
     * @param resultTextFormat 识别结果返回的文本格式类型
     * @param resType 识别结果返回的结果内容类型
     */
    public AudioRecognizeTemplate(int engineModelType, int resultTextFormat, int resType) {
        this.engineModelType = engineModelType;
        this.resultTextFormat = resultTextFormat;
        this.resType = resType;
    }

    public int getSubServiceType() {
        return subServiceType;
    }

    public int getResultTextFormat() {
        return resultTextFormat;
    }

    public int getResType() {
        return resType;
    }

    public int getEngineModelType() {
        return engineModelType;
    }

}
