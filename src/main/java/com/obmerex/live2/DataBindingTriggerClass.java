package com.obmerex.live2;

/**
 * Empty class used to trigger data binding code generation.
 */
public class DataBindingTriggerClass {
    
    // This class intentionally left empty
    
}
