<!-- Stand-in for the sign-in service's login page (not that service): signing in returns to the app with an auth token. -->
<html><body>
<p>Sign in to share from the widget.</p>
<p><a href="fbconnect://success?auth_token=7a41c9e2">Sign in</a> <a href="fbconnect://cancel">Cancel</a></p>
</body></html>
