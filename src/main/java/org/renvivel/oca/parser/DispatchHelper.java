package org.renvivel.oca.parser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * DispatchHelper finds and caches the methods used for dispatching.
 *
 **/

public class DispatchHelper {

  /**
   * The hashtable consists of a String key and a Java.lang.reflect.Method value.
   * The String keys are formatted like a method signature so that caching
   * can be done in an overloading-safe way.
   * For example, a key may look like "myPackage.A::print(myPackage.B, java.lang.String)".
   * The value would in this case be of class Method.
   **/
  private static Hashtable<String, Method> dispatchCache = new Hashtable<String, Method>();

  /**
   * Searches for all matching method overloads.
   * @param targetClass
   *   The class reperesenting the method.
   * @param methodName
   *   The name of the method in targetClass.
   * @return 
   *   A List containing all methods of targetClass with name methodName.
   */

  private static List<Method> getMethodList(Class<?> targetClass, String methodName) {
    Class<?> currentClass = targetClass;
    // result to return
    List<Method> methodList = new LinkedList<>();
    do {
      // get the declared methods of each class in the hierarchy, not using
      //  getMethods to avoid inaccessible matches
      Method[] classMethods = currentClass.getDeclaredMethods();
      for (int i = 0; i < classMethods.length; i++) {
        // inner variables with intuitive names
        Method currentMethod = classMethods[i];
        if (currentMethod.getName().equals(methodName)) {
        	// check if method is accessible from targetClass
        	int accessModifiers = currentMethod.getModifiers();
        	// Private methods count only on the target class itself; inherited ones must be public
        	// or protected, or come from a class of the same package.
        	if ( (currentClass == targetClass || !Modifier.isPrivate(accessModifiers)) &&
        			(currentClass.getPackage() == targetClass.getPackage() ||
        					Modifier.isPublic(accessModifiers) ||
        					Modifier.isProtected(accessModifiers)) )
        	    {
        		// add accessible method to methodList
        		methodList.add(currentMethod);
        	    }
        }
      }

      // iterate over more and more ancestors
      currentClass = currentClass.getSuperclass();
    } while (currentClass != null);

    // return List with all matching methods.
    return methodList;
  }

  /**
   * Searches for the "most suitable" method among some alternatives
   * @param targetClass
   *   The class reperesenting the method.
   * @param methodName
   *   The name of the method in targetClass.
   * @return 
   *   The method directly matching or most similar to the parameters in args, or null when no method in targetClass with name methodName matches.
   */

  static Method getNearestMethod(Class<?> targetClass, String methodName, Object[] args) {
    Method result = null;

    // build method key representation for caching
    String methodKey = targetClass.getName() + "::" + methodName + "(";
    // Built from runtime argument classes, so arguments of different subclasses get separate cache
    // entries; a null argument throws here.
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        // insert separating comma between parameters
        methodKey += ", ";
      }
      // append parameter type
      methodKey += args[i].getClass().getName();
    }
    // finish method key like a signature
    methodKey += ")";

    // try to load method from cache
    result = dispatchCache.get(methodKey);

    // cache did not exist if result is null
    if (result == null) {
      // collect the class hierarchy of each argument
      List<List<Class<?>>> argTypes = new LinkedList<>();
      for (Object arg : args) {
    	  List<Class<?>> ats = new LinkedList<>();
    	  Class<?> currentArgType = arg.getClass();
        do {
          ats.add(currentArgType);
          currentArgType = currentArgType.getSuperclass();
        } while (currentArgType != null);
        argTypes.add(ats);
      }

      // build List of method matches
      List<Method> methodList = getMethodList(targetClass, methodName);
      // repository for methods that do not match perfectly
      TreeMap<Integer, Method> scoredMethods = new TreeMap<>();

      // iterate over all matching methods
      l1: for ( Method currentMethod : methodList ) {
        // inner variables with intuitive names
        Class<?>[] currentParams = currentMethod.getParameterTypes();
        int currentScore = 0;

        // check method parameter length
        if (currentParams.length != argTypes.size()) {
          // break this match attempt because too many/few method params
          continue;
        }
        // check that the order of method arguments is right
       l2: for (int j = 0; j < argTypes.size(); j++) {
          for (int k = 0; k < argTypes.get(j).size(); k++) {
            if (currentParams[j] == argTypes.get(j).get(k)) {
              // Found one. Add square of index.
              // -> calling one-level ancestor costs 1,
              //     calling two-levels ancestor costs 4 etc.
              // -> This way, we search for the method that has params
              //     with the smallest (nearest) ancestor that fits.
              currentScore += k * k;
              continue l2;
            }
          }
          // if a sub-argument is not assignable then
          // this is not the method we want.
          continue l1;
        }

        // place method in match repository...
        // do not place obvious fail if similar score has been processed
        if (currentScore == 0) {
          // score of 0 means perfect match, skip the rest
          result = currentMethod;
          // A score of 0 cannot be beaten, so the search stops.
          break;
        } else if (scoredMethods.get(currentScore) == null) {
          // add non-perfect match to repository
          scoredMethods.put(currentScore, currentMethod);
        }

      }

      // if no perfect match occurred,
      // check matching repository for second-hand "perfection"
      if ((result == null) && (scoredMethods.size() > 0)) {
        // get smallest (nearest) matching method
        result = scoredMethods.get(scoredMethods.firstKey());
      }

      // we now have the method we want to use.
      //  if result is null, nothing was found and nothing is cached.
      if (result != null) {
        // Failed lookups are not cached, so they are searched again each time.
        dispatchCache.put(methodKey, result);
      }
      return result;
    }
    else {
      return result;
    }

  }

}
