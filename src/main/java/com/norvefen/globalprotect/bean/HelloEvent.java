/*
 * Event "hello" with code 212, adding no fields or parsing of its own.
 */
package com.norvefen.globalprotect.bean;

final public class HelloEvent extends GPEvent {

  public HelloEvent() {
    super("hello", 212);
  }

}
