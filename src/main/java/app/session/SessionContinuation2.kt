package app.session
