/*
 * Holds one event trigger's target identifiers, option string, repeat and auto-start flags, and a
 * start delay in milliseconds that the constructor derives.
 */
package com.welbebex.android.qbook.content;

import java.io.Serializable;

public class EventTriggerOption implements Serializable {
  private static final long serialVersionUID = 1001001001003L;

  boolean repeat;
  boolean autoStart;
  String targetIdentifier;
  String options;
  int startDelay;

  public Boolean shouldTargetViewPort = false;

  public EventTriggerOption(boolean autoStart, boolean repeat, String targetIdentifier, String options){
    this.repeat = repeat;
    this.autoStart = autoStart;
    this.targetIdentifier = targetIdentifier;
    this.options = options;
    this.startDelay = 0;

    // A ';' in the target string means the third ';'-separated field of options is a delay in
    // seconds, rounded to milliseconds. For example, "a;b;1.25" gives 1250. Without a ';', the
    // delay stays 0 and the trigger targets the viewport.
    if(targetIdentifier.contains(";")){
      this.startDelay = Math.round(Float.parseFloat(options.split(";")[2]) * 1000);
      this.shouldTargetViewPort = false;
    }else{
        this.shouldTargetViewPort = true;

    }
  }

  public int getStartDelay(){
    return this.startDelay;
  }

  public String getTargetIdentifier(){
    return this.targetIdentifier;
  }

   public String getOptions(){
    return this.options;
  }

  public boolean shouldRepeat(){
    return this.repeat;
  }

  public boolean isAutoStart(){
    return this.autoStart;
  }

}
