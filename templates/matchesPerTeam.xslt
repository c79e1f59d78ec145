<?xml version="1.0" encoding="UTF-8"?>
<?name Matcher per lag?>
<?description Varje lags matcher?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Matcher per lag</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$matches/@home[generate-id(..) = generate-id(key('match-team', .)[1])] | $matches/@away[generate-id(..) = generate-id(key('match-team', .)[1])]">
			<xsl:sort select="."/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="."/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('match-team', .)[count(. | key('match-id', @id)[1]) = 1]"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'nr date time arena teams result'"/>
				<xsl:with-param name="widths" select="'1 2 1 2 6 2'"/>
				<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Match|Resultat</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
