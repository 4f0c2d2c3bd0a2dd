/*
 * An empty public class; it declares no fields or methods.
 */
package in.bravebex.social.data;

public class SocialResources
{
}
