<!-- Stand-in for the sign-in service's post prompt (not that service): publishing or cancelling returns to the app. -->
<html><body>
<p>Post this message to your feed?</p>
<p><a href="fbconnect://success">Publish</a> <a href="fbconnect://cancel">Cancel</a></p>
</body></html>
