/*
 * A place where tag names are looked up, such as a task or a program; T is the kind of tag it
 * holds.
 */
package unnamed;

public interface TagScope<T> {

    TagDictionary getNameDictionary();
}
